/*
 * Draws nine numbered ball-flight icons, marks one as the goal and animates whichever one is
 * selected. init inflates the layout and gathers the nine images and nine labels into lists
 * indexed 0..8, which line up with the two drawable lists. setGoalIndex records the goal and also
 * makes it the previous selection, so the next selectPosition call restores it to the goal colour
 * instead of the default. selectPosition repaints the new icon, starts a scale animation on it and
 * updates prevSelectedPos, which is the state shared by these calls.
 */
package com.privaria.golfer.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import com.privaria.golfer.R

class BallFlightView : ConstraintLayout {

    /**
     * Stays null until setGoalIndex runs, and is read only when choosing the colour to restore on
     * a deselected icon.
     */
    private var goalIndex: Int? = null
    private var viewImgList: ArrayList<ImageView> = ArrayList()
    private var textViewList: ArrayList<TextView> = ArrayList()
    /**
     * -1 means no icon is selected yet, so the reset step skips it because it falls outside 0
     * until size.
     */
    private var prevSelectedPos = -1

    private var defaultTextColor = Color.GRAY
    private var goalTextColor = Color.BLACK
    private var selectedTextColor = Color.YELLOW

    /**
     * Entry i here and in defaultRes must belong to icon i in viewImgList, because selection and
     * reset both index all three lists by the same position.
     */
    private var selectedRes = arrayListOf(
        R.drawable.ic_ball_flight_1_selected,
        R.drawable.ic_ball_flight_2_selected,
        R.drawable.ic_ball_flight_3_selected,
        R.drawable.ic_ball_flight_4_selected,
        R.drawable.ic_ball_flight_5_selected,
        R.drawable.ic_ball_flight_6_selected,
        R.drawable.ic_ball_flight_7_selected,
        R.drawable.ic_ball_flight_8_selected,
        R.drawable.ic_ball_flight_9_selected
    )

    private var defaultRes = arrayListOf(
        R.drawable.ic_ball_flight_1,
        R.drawable.ic_ball_flight_2,
        R.drawable.ic_ball_flight_3,
        R.drawable.ic_ball_flight_4,
        R.drawable.ic_ball_flight_5,
        R.drawable.ic_ball_flight_6,
        R.drawable.ic_ball_flight_7,
        R.drawable.ic_ball_flight_8,
        R.drawable.ic_ball_flight_9
    )

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        View.inflate(context, R.layout.layout_view_ball_flight, this)

        // init runs inside each constructor after the property initialisers, so these resource
        // colours replace the Color defaults before any other method can use them.
        defaultTextColor = ContextCompat.getColor(context, R.color.colorHint)
        goalTextColor = ContextCompat.getColor(context, R.color.colorTextBlack)
        selectedTextColor = ContextCompat.getColor(context, R.color.colorTextYellow)

        viewImgList = arrayListOf(
            findViewById<AppCompatImageView>(R.id.ivBall1),
            findViewById<AppCompatImageView>(R.id.ivBall2),
            findViewById<AppCompatImageView>(R.id.ivBall3),
            findViewById<AppCompatImageView>(R.id.ivBall4),
            findViewById<AppCompatImageView>(R.id.ivBall5),
            findViewById<AppCompatImageView>(R.id.ivBall6),
            findViewById<AppCompatImageView>(R.id.ivBall7),
            findViewById<AppCompatImageView>(R.id.ivBall8),
            findViewById<AppCompatImageView>(R.id.ivBall9)
        )
        textViewList = arrayListOf(
            findViewById<AppCompatTextView>(R.id.tvNumber1),
            findViewById<AppCompatTextView>(R.id.tvNumber2),
            findViewById<AppCompatTextView>(R.id.tvNumber3),
            findViewById<AppCompatTextView>(R.id.tvNumber4),
            findViewById<AppCompatTextView>(R.id.tvNumber5),
            findViewById<AppCompatTextView>(R.id.tvNumber6),
            findViewById<AppCompatTextView>(R.id.tvNumber7),
            findViewById<AppCompatTextView>(R.id.tvNumber8),
            findViewById<AppCompatTextView>(R.id.tvNumber9)
        )

        // Label i sits at list index i - 1, so index 0 shows "1" and index 8 shows "9".
        for (i in 1..9) {
            textViewList[i - 1].text = i.toString()
            textViewList[i - 1].setTextColor(defaultTextColor)
        }
    }

    fun setNumbersVisibility(isVisible: Boolean) {
        findViewById<Group>(R.id.numbersGroup).visibility = if (isVisible) VISIBLE else GONE
    }

    fun setGoalIndex(index: Int) {
        goalIndex = index
        prevSelectedPos = index

        // An index of 9 or more is ignored here, but goalIndex and prevSelectedPos have already
        // been set to it.
        if (index < viewImgList.size) {
            viewImgList[index].apply {
                setImageResource(defaultRes[index])
                setColorFilter(selectedTextColor)
            }
            textViewList[index].setTextColor(selectedTextColor)
        }
    }

    fun selectPosition(position: Int) {
        if (position < viewImgList.size) {
            // The old icon is reset before the new one is painted, so selecting the same position
            // again resets it and then repaints it as selected.
            resetColorsOfPreviousSelectedFlight()
            viewImgList[position].apply {
                setImageResource(selectedRes[position])
                setColorFilter(selectedTextColor)
            }
            textViewList[position].setTextColor(selectedTextColor)
            createAndRunSelectionAnimation(position, imgView = viewImgList[position])
        } else {
            throw IllegalArgumentException("unexpected position")
        }
        // prevSelectedPos changes only after the new icon has been painted without an exception.
        prevSelectedPos = position
    }

    private fun resetColorsOfPreviousSelectedFlight() {
        if (prevSelectedPos in 0 until viewImgList.size) {

            // For example, with goal 4, selecting 4 and then 6 gives icon 4 goalTextColor and not
            // defaultTextColor.
            val color = if (goalIndex != null && goalIndex == prevSelectedPos) {
                goalTextColor
            } else {
                defaultTextColor
            }

            viewImgList[prevSelectedPos].apply {
                setImageResource(defaultRes[prevSelectedPos])
                setColorFilter(color)
            }
            textViewList[prevSelectedPos].setTextColor(color)
        }
    }

    private fun createAndRunSelectionAnimation(position: Int, imgView: ImageView) {
        // Flights on the left grow from their right edge, those on the right from their left edge
        val pivotX = when (position) {
            // Position 4, the middle icon, falls to the else branch and grows from its horizontal
            // centre.
            0, 1, 2, 3 -> 1f
            5, 6, 7, 8 -> 0.0f
            else -> 0.5f
        }

        // Scales both axes from 0 to full size, and the vertical pivot of 1f at the bottom edge
        // makes the icon grow upward.
        val scaleAnimation = ScaleAnimation(
            0f, 1f, 0f, 1f,
            Animation.RELATIVE_TO_SELF, pivotX,
            Animation.RELATIVE_TO_SELF, 1f
        ).apply {
            duration = 800
            repeatCount = 0
            interpolator = AccelerateDecelerateInterpolator()
            // The fill flags keep the icon at full size after the animation ends and at zero size
            // before it starts.
            fillAfter = true
            fillBefore = true
            isFillEnabled = true
        }

        imgView.startAnimation(scaleAnimation)
    }
}
