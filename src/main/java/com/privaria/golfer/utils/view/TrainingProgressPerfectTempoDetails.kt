/*
 * Draws a square progress ring for perfect-tempo swings using state inherited from
 * TrainingProgressDetails. That state includes the three progress fractions, paints, ovals, the
 * stroke width and the text layouts. updateProgressAndText stores new values, rebuilds the
 * percentage text and requests a redraw. onDraw then lays down the background circle and the good,
 * great and perfect arcs in that order, so each later arc covers the earlier ones. The three lines
 * of text are drawn in a canvas rotated 90 degrees about the centre. onActualSize builds the
 * sweep-gradient shaders and the round-cap angle offset that the arcs use from the view's smaller
 * side.
 */
package com.privaria.golfer.utils.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.SweepGradient
import android.util.AttributeSet
import com.privaria.golfer.R
import kotlin.math.PI
import kotlin.math.roundToInt

class TrainingProgressPerfectTempoDetails @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TrainingProgressDetails(context, attrs, defStyleAttr) {

    override fun onDraw(canvas: Canvas?) {
        with(canvas) {
            this?.let {

                val FULL_CIRCLE = 360f
                // Everything is sized from the shorter side, so a non-square view draws a square
                // ring anchored at the top-left corner.
                val smallestView =
                    if (this@TrainingProgressPerfectTempoDetails.width > this@TrainingProgressPerfectTempoDetails.height) this@TrainingProgressPerfectTempoDetails.height else this@TrainingProgressPerfectTempoDetails.width
                val centerX = smallestView / 2f
                val centerY = smallestView / 2f

                // texts are drawn in a coordinate system rotated by 90 degrees
                this.save()
                // Text offsets below are along the rotated axes, so the y fractions 0.29, 0.55 and
                // 0.71 of the smaller side place the lines across the ring after rotation.
                this.rotate(90f, centerX, centerY)
                staticLayoutMainText?.let { layout ->
                    val saveCount = this.save()
                    this.translate(centerX, smallestView * 0.29f)
                    // Restoring in finally keeps the rotation save balanced even if drawing the
                    // layout throws.
                    try {
                        layout.draw(this)
                    } finally {
                        this.restoreToCount(saveCount)
                    }
                }

                staticLayoutDescripitonText?.let { layout ->
                    val saveCount = this.save()
                    this.translate(centerX, smallestView * 0.55f)
                    try {
                        layout.draw(this)
                    } finally {
                        this.restoreToCount(saveCount)
                    }
                }
                this.drawText("${currentSwingCount}/${maxSwingCount}",  centerX, smallestView * 0.71f, textMainSwingPaint)
                // Undoes the rotation so the ring below is drawn in unrotated coordinates.
                this.restore()

                // Only right and bottom are set here, leaving each oval inset by the stroke width
                // so the thick stroke stays inside the view.
                perfectProgressOval.right = smallestView - progressLineWidth
                perfectProgressOval.bottom =
                    smallestView - progressLineWidth

                greatProgressOval.right = (smallestView - progressLineWidth)
                greatProgressOval.bottom = smallestView -progressLineWidth

                goodProgressOval.right = (smallestView - progressLineWidth)
                goodProgressOval.bottom = smallestView - progressLineWidth

                // add background
                val outerCircleRadius = centerX - progressLineWidth
                drawCircle(centerX, centerY, outerCircleRadius, backPaint)

                // toInt truncates, so 0.25 progress gives 90 degrees and 0.333 gives 119.
                val goodProgressDegree = (FULL_CIRCLE * goodProgress).toInt()
                val goodProgressOffset = if (goodProgress ==0.0f) 0.0f else degreeOffsetForRoundCap
                if(goodProgress !=0.0f){
                    // Starting at the round-cap offset and shortening the sweep by the same amount
                    // keeps the rounded end at the true progress angle. For example, at 90 degrees
                    // with a 6.37-degree offset, the arc runs from 6.37 through a sweep of 83.63.
                    drawArc(goodProgressOval,goodProgressOffset,goodProgressDegree-goodProgressOffset,false,goodPaint)
                }


                if(greatProgress !=0.0f){
                    val greatProgressDegree = (FULL_CIRCLE * greatProgress).toInt()
                    val greatProgressOffset = if (greatProgress ==0.0f) 0.0f else degreeOffsetForRoundCap
                    drawArc(greatProgressOval,greatProgressOffset,greatProgressDegree-greatProgressOffset,false,greatPaint)
                }


                // add progress perfect progress
                if(perfectProgress !=0.0f){
                    val perfectProgressDegree = (FULL_CIRCLE * perfectProgress).toInt()
                    val perfectProgressOffset = if (perfectProgress ==0.0f) 0.0f else degreeOffsetForRoundCap
                    drawArc(perfectProgressOval,perfectProgressOffset,perfectProgressDegree-perfectProgressOffset,false,perfectPaint)
                }

                // These texts are rebuilt after the layouts above were drawn, so changes made here
                // appear on the next draw.
                descriptionText = context.getString(R.string.perfect_tempos)
                mainCapsText = "${(perfectProgress * 100f).roundToInt()}%"

                updateTextForStaticLayouts()
            }
        }
    }

    /**
     * Main setter for data set
     */
    fun updateProgressAndText(
        perfectProgress: Float,
        perfectSwingCount: Int,
        totalSwingCount: Int) {
        // Stored values are read by onDraw and used for the count text and the perfect arc.
        this.perfectProgress = perfectProgress
        this.currentSwingCount = perfectSwingCount
        this.maxSwingCount = totalSwingCount
        // The percentage text is rebuilt now, so the redraw below shows it.
        mainCapsText = "${(perfectProgress * 100f).roundToInt()}%"
        updateTextForStaticLayouts()
        // Schedules onDraw, which redraws the ring and text from the values just stored.
        invalidate()
    }

    private fun onActualSize(w: Int, h: Int) {
        // Same shorter-side rule as onDraw, so shader centres match the ring centre.
        smallestSide = (if (w > h) h else w).toFloat()

        backPaint.shader = SweepGradient(
            smallestSide / 2f,
            smallestSide / 2f,
            backGroundColors,
            floatArrayOf(0.0f, 0.5f, 1.0f)
        )

        // Colour stops are scaled by progress, so the whole gradient spans only the swept part. At
        // 0.4 the stops are 0, 0.2 and 0.4. The stops are fixed from the progress values at the
        // time of this call.
        perfectPaint.shader =
            SweepGradient(smallestSide / 2f, smallestSide / 2f, perfectColors,
                floatArrayOf(0.0f, 1.0f * perfectProgress * 0.5f, 1.0f * perfectProgress * 1.0f))

        greatPaint.shader =
            SweepGradient(smallestSide / 2f, smallestSide / 2f, greatColors,
                floatArrayOf(0.0f, 1.0f * greatProgress * 0.5f, 1.0f * greatProgress * 1.0f))

        goodPaint.shader =
            SweepGradient(smallestSide / 2f, smallestSide / 2f, goodColors,
                floatArrayOf(0.0f, 1.0f * goodProgress * 0.5f, 1.0f * goodProgress * 1.0f))

        // Circumference along the middle of the stroke, where the round cap sits.
        val circumferenceOfViewInPixel = (smallestSide - progressLineWidth) * PI.toFloat()
        // Angle covered by half the stroke width, which is how far a round cap sticks out past the
        // arc's end. With a side of 200 and a width of 20, that is 360 × 10 / (180π) ≈ 6.37
        // degrees.
        degreeOffsetForRoundCap =
            (360 * (progressLineWidth / 2f / circumferenceOfViewInPixel))

        descriptionText = context.getString(R.string.perfect_tempos)
        mainCapsText = "${(perfectProgress * 100f).roundToInt()}%"
        // Smooths glyph edges on the bold main text paint.
        textMainBoldTextPaint.isAntiAlias = true

        updateTextForStaticLayouts()

    }
}
