/*
 * Draws a circular progress ring with a centred text label inside a custom View. Progress up to 1
 * fills one ring with a translucent main paint, and any amount above 1 is drawn as a second arc in
 * the overflow paint on the same rectangle. Colours are read from styled attributes at
 * construction and saved as defaults, and they can later be switched to the accent colour. Each
 * colour change rebuilds the paints and the text layout. onSizeChanged fills the arc rectangles
 * and the round-cap angle offset, and onDraw needs that size pass first because the rectangles
 * start empty.
 */
package com.privaria.golfer.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.privaria.golfer.R
import com.privaria.golfer.utils.Utils

import java.util.Locale

import kotlin.math.ceil

class CircleProgress @JvmOverloads constructor(
    context: Context, private val attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr) {

    private val sideMargin = 3

    /**
     * Stroke width in pixels for both ring paints. Half of it also insets the ovals so the stroke
     * stays inside the view bounds.
     */
    private val progressLineWidth = Utils.dpToPx(context, 2f)

    private lateinit var progressMainPaint: Paint
    private lateinit var progressOverflowPaint: Paint
    private lateinit var textMainPaint: TextPaint

    private var progressColor = toColor("#7A28FF")
    private var progressOverflowColor = toColor("#6A0595")
    private var textColor = toColor("#7A28FF")
    private var defaultProgressColor = toColor("#7A28FF")
    private var defaultProgressOverflowColor = toColor("#6A0595")
    private var defaultTextColor = toColor("#7A28FF")
    /**
     * Text shown until setTextValue is called.
     */
    private var progressTextValue: String = "0.00"

    private lateinit var firstProgressOval: RectF
    private lateinit var firstOverflowProgressOval: RectF
    private var staticLayoutMainText: StaticLayout? = null
    /**
     * Degrees that half the stroke covers along the ring. The round cap reaches past the arc's
     * start point by this much, so arcs begin this far in.
     */
    private var degreeOffsetForRoundCap = 0f

    private var smallestSide: Float = 0F

    private var progressValue: Float = 0f
    /**
     * A value of 1.0 is one full ring, and anything above 1 adds the overflow arc. The setter does
     * not invalidate, so a new value appears on the next redraw.
     */
    var progress = 0.0
        set(value) {
            progressValue = value.toFloat()
            field = value
        }

    /**
     * Order matters here. Attributes must be read before they are saved as defaults, and init then
     * builds the paints and the empty ovals.
     */
    init {
        setRingColorDefault()
        saveDefaultRingColors()
        init()
    }

    private fun saveDefaultRingColors() {
        defaultProgressColor = progressColor
        defaultProgressOverflowColor = progressOverflowColor
        defaultTextColor = textColor
    }

    /**
     * When attrs is null, the hard-coded colours stay in place. The TypedArray is recycled once
     * the three colours have been read.
     */
    private fun setRingColorDefault() {
        attrs?.let {
            context.obtainStyledAttributes(it, R.styleable.CircleProgress).apply {
                progressColor = getColor(R.styleable.CircleProgress_cpProgressColor, progressColor)
                progressOverflowColor = getColor(R.styleable.CircleProgress_cpProgressOverflowColor, progressOverflowColor)
                textColor = getColor(R.styleable.CircleProgress_cpTextColor, textColor)
                recycle()
            }
            drawRingInNewColor()
            drawTextInNewColor()
        }
    }

    /**
     * Passing true restores the colours saved at construction. Passing false sets the ring,
     * overflow and text colours all to R.color.colorAccent. The text layout is rebuilt because it
     * holds the old TextPaint.
     */
    fun setAccentRingColor(shouldBeAccentColor: Boolean) {
        if (shouldBeAccentColor) {
            progressColor = defaultProgressColor
            progressOverflowColor = defaultProgressOverflowColor
            textColor = defaultTextColor
        } else {
            progressColor = ContextCompat.getColor(context, R.color.colorAccent)
            progressOverflowColor = ContextCompat.getColor(context, R.color.colorAccent)
            textColor = ContextCompat.getColor(context, R.color.colorAccent)
        }
        drawRingInNewColor()
        drawTextInNewColor()
        updateTextForStaticLayouts()
        invalidate()
    }

    /**
     * Locale.US keeps the decimal separator a dot on every device. The resource format string
     * receives the double as its single argument.
     */
    fun setTextValue(value: Double, withSec: Boolean = false) {
        progressTextValue =
            String.format(
                Locale.US,
                context.getString(if (withSec) R.string.float_format_with_sec else R.string.float_format),
                value
            )
        updateTextForStaticLayouts()
    }

    /**
     * alphaVal is a fraction from 0 to 1 that is scaled to 0–255, so 0.6 gives 153. It is applied
     * after color because setting a colour also replaces the paint's alpha.
     */
    private fun initPaint(color: Int? = null, alphaVal: Float? = null): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            if (color != null) this.color = color
            if (alphaVal != null) this.alpha = (alphaVal * 255).toInt()
            style = Paint.Style.STROKE
            strokeWidth = progressLineWidth
            isDither = true
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
    }

    fun init() {
        measure(MeasureSpec.EXACTLY, MeasureSpec.EXACTLY)
        drawRingInNewColor()

        firstProgressOval = RectF()
        firstOverflowProgressOval = RectF()

        drawTextInNewColor()
        // Canvas angle 0 points to three o'clock. Rotating the whole view by -90° makes arcs start
        // at twelve o'clock and run clockwise.
        rotation = -90f
    }

    private fun drawTextInNewColor() {
        textMainPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            // 153 of 255 is 60% opacity, matching the main ring's 0.6 alpha.
            alpha = 153
            typeface = ResourcesCompat.getFont(context, R.font.poppins_regular)
            // TextSize
            textSize =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, context.resources.displayMetrics)
        }
    }

    private fun drawRingInNewColor() {
        progressMainPaint = initPaint(progressColor, 0.6f)

        progressOverflowPaint = initPaint(progressOverflowColor)
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.let {
            val smallestSide = if (width > height) height else width
            val halfSide = smallestSide.toFloat() / 2

            it.save()
            // Rotating back by 90° around the centre undoes the view's rotation so the text reads
            // upright. The pivot (halfSide, halfSide) is the centre only when the view is square.
            it.rotate(90f, halfSide, halfSide)
            staticLayoutMainText?.let { mLayout ->
                val xPosTitle = ((width - mLayout.width) / 2).toFloat()
                val yPosTitle = ((height - mLayout.height) / 2).toFloat()

                Log.e(
                    "tesT",
                    mLayout.width.toString() + " " + mLayout.height.toString() + " " + halfSide
                )
                val saveCount = it.save()
                it.translate(xPosTitle, yPosTitle)
                try {
                    mLayout.draw(it)
                } finally {
                    it.restoreToCount(saveCount)
                }
            }
            it.restore()
            drawProgress(
                it,
                firstProgressOval,
                progressValue,
                progressMainPaint,
                firstOverflowProgressOval,
                progressOverflowPaint
            )

        }
    }

    private fun drawProgress(
        canvas: Canvas,
        mainRect: RectF,
        progress: Float,
        mainPaint: Paint,
        overFlowRect: RectF,
        overFlowPaint: Paint,
    ) {
        // Example with progress 0.5: the sweep is 180 minus the offset, starting at the offset.
        // With 1.3: the main arc starts at 0 and sweeps a full 360, and the overflow arc covers
        // 0.3 of the ring (108°) minus the offset. With 0: start and sweep are both 0, so nothing
        // visible is drawn.
        var startAngle = degreeOffsetForRoundCap
        var fitInProgress: Float
        var overflowProgress: Float
        if (1F <= progress) {
            overflowProgress = progress - 1F
            startAngle = 0f
            fitInProgress = 1F
        } else {
            fitInProgress = progress
            overflowProgress = 0f
        }
        if (progress == 0F) {
            startAngle = 0f
        }

        val fitInSweepAngle = toAngle(fitInProgress) - startAngle
        canvas.drawArc(
            mainRect,
            startAngle,
            fitInSweepAngle,
            false,
            mainPaint
        )
        if (overflowProgress > 0) {
            canvas.drawArc(
                overFlowRect,
                degreeOffsetForRoundCap,
                toAngle(overflowProgress) - degreeOffsetForRoundCap,
                false,
                overFlowPaint
            )
        }
    }

    private fun onActualSize(w: Int, h: Int) {
        val smallestSide = if (w > h) h else w
        this.smallestSide = smallestSide.toFloat()

        Log.e("test", "smallestSide: ${this.smallestSide}")

        val strokeWidthHalf: Float = progressLineWidth / 2

        firstProgressOval.left = strokeWidthHalf
        firstProgressOval.top = strokeWidthHalf
        firstProgressOval.right = w - strokeWidthHalf
        firstProgressOval.bottom = h - strokeWidthHalf

        firstOverflowProgressOval.left = strokeWidthHalf
        firstOverflowProgressOval.top = strokeWidthHalf
        firstOverflowProgressOval.right = w - strokeWidthHalf
        firstOverflowProgressOval.bottom = h - strokeWidthHalf

        // Divides half the stroke by the circumference of the stroke's centre line. Example: a 4
        // px stroke and a 104 px side give 360·2/(π·100) ≈ 2.29°.
        degreeOffsetForRoundCap =
            360 * (progressLineWidth / 2f / (Math.PI.toFloat() * (this.smallestSide - progressLineWidth)))

        textMainPaint.isAntiAlias = true
        // Runs after the ovals are set, so the text is laid out once a real size exists.
        updateTextForStaticLayouts(firstProgressOval.width())
    }

    private fun updateTextForStaticLayouts(smallestSide: Float = this.smallestSide) {
        val progressTextValueWidth = textMainPaint.measureText(progressTextValue)
        // Before the first size pass smallestSide is 0, so no layout is built and no text is
        // drawn.
        if (smallestSide - sideMargin > 0) {
            staticLayoutMainText = getStaticLayout(
                progressTextValue,
                textMainPaint,
                ceil(progressTextValueWidth).toInt(),
                sideMargin
            )
            invalidate()
        }
    }

    private fun getStaticLayout(text: String, paint: TextPaint, smallestSide: Int, sideMargin: Int) =
        StaticLayout(
            text, paint, smallestSide,
            Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false
        )

    /**
     * Runs on the first layout and on every resize, recomputing the ovals, the cap offset and the
     * text layout.
     */
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        onActualSize(width, height)
    }

    private fun toColor(colorString: String): Int = Color.parseColor(colorString)
    /**
     * Converts a ring fraction to degrees, so 0.25 becomes 90°.
     */
    private fun toAngle(fraction: Float): Float = fraction * 360.0f
}
