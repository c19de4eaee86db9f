/*
 * Shows three landing-zone images, left, center and right, and switches each between a default,
 * good or bad drawable to mark where a shot landed relative to a goal. init inflates the layout
 * and collects the three ImageViews in left-to-right order. Every index used by the other methods
 * refers to that order and to the matching slot of the three drawable lists.
 */
package com.privaria.golfer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.privaria.golfer.R

class LandingZoneView : ConstraintLayout {

    private var goalIndex : Int? = null
    private var viewImgList : ArrayList<ImageView> = ArrayList()
    /**
     * goodRes, defaultRes and badRes must stay aligned with viewImgList: index 0 is left, 1 is
     * center and 2 is right.
     */
    private var goodRes = arrayListOf(R.drawable.ic_landing_zone_left_good,R.drawable.ic_landing_zone_center_good,R.drawable.ic_landing_zone_right_good)
    private var defaultRes = arrayListOf(R.drawable.ic_landing_zone_left,R.drawable.ic_landing_zone_center,R.drawable.ic_landing_zone_right)
    private var badRes = arrayListOf(R.drawable.ic_landing_zone_left_bad,R.drawable.ic_landing_zone_center_bad,R.drawable.ic_landing_zone_right_bad)

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.layout_view_landing_zones, this)
        viewImgList = arrayListOf(findViewById<ImageView>(R.id.ivLandingZoneLeft),findViewById<ImageView>(R.id.ivLandingZoneCenter),findViewById<ImageView>(R.id.ivLandingZoneRight))
    }

    /**
     * Only paints the goal zone as good, and the other zones keep whatever image they had; an
     * index of 3 or more is stored but changes no image.
     */
    fun setGoalPosition(index: Int){
        this.goalIndex = index
        if(index < viewImgList.size){
            viewImgList[index].setImageResource(goodRes[index])
        }
    }
    // select index panel
    fun selectPosition(position: Int){
        // Positions outside 0..2 throw instead of being ignored.
        if (position >= viewImgList.size || position < 0){
            throw IllegalArgumentException("unexpected position")
        } else{
            for (i in 0 until  viewImgList.size){
                if (i == position){
                    viewImgList[i].setImageResource(goodRes[i])
                } else {
                    viewImgList[i].setImageResource(defaultRes[i])
                }
            }
        }
    }

    /**
     * The zone at position is good when it equals goalPosition and bad otherwise, and every other
     * zone, including a missed goal, is reset to default. For example, position 0 with
     * goalPosition 2 gives left bad, center default and right default.
     */
    fun selectPosition(position: Int,goalPosition:Int){
        if (position >= viewImgList.size || position < 0 || goalPosition >= viewImgList.size || goalPosition < 0){
            throw IllegalArgumentException("unexpected position")
        } else{
            for (i in 0 until  viewImgList.size){
                if (i == goalPosition && i == position){
                    viewImgList[i].setImageResource(goodRes[i])
                }else if(i == position && i != goalPosition) {
                    viewImgList[i].setImageResource(badRes[i])
                }else {
                    viewImgList[i].setImageResource(defaultRes[i])
                }
            }
        }
    }
}
