/*
 * Draws a horizontal track line across the drawable's vertical centre, with pointsCount evenly
 * spaced filled dots on top of it. When startWithPadding is set, the line is trimmed to run only
 * between the first and last dot centres. setAlpha and setColorFilter apply to both paints.
 */
package com.privaria.golfer.ui.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import com.privaria.golfer.utils.DisplayUtils

class SliderDrawable : Drawable() {

    private val paint = Paint()
    private val circlePaint = Paint()
    var pointsCount: Int = 3
    private val dotRadius = DisplayUtils.dpToPx(4)
    var startWithPadding = false

    init {
        circlePaint.style = Paint.Style.FILL_AND_STROKE
        circlePaint.color = Color.parseColor("#C4C4C4")

        paint.strokeWidth = DisplayUtils.dpToPx(1)
        paint.style = Paint.Style.STROKE
        paint.color = Color.parseColor("#F0F0F0")
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val yCenter = b.exactCenterY()
        // Integer division happens before the float conversion: width 100 with 3 points gives step
        // 33 and padding 16.5, so dots sit at 16.5, 49.5 and 82.5; pointsCount 0 throws
        // ArithmeticException.
        val step = (b.width() / pointsCount).toFloat()
        val padding = step / 2f
        var startX = 0f
        var endX = b.width().toFloat()
        if (startWithPadding) {
            startX = padding
            endX -= padding
        }
        canvas.drawLine(startX, yCenter, endX, yCenter, paint)
        for (i in 0 until pointsCount) {
            canvas.drawCircle(
                i * step + padding, yCenter,
                dotRadius, circlePaint
            )
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        circlePaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        circlePaint.colorFilter = colorFilter
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
