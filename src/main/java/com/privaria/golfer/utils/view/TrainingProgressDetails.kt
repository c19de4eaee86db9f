/*
 * Draws a circular progress ring: a background circle, three overlapping arcs for perfect, great
 * and good shares, and centered text with the perfect percentage, a description and a swing count.
 * The constructor runs init() to create the paints and ovals. Each size change goes through
 * onActualSize, which builds the gradient shaders, the round-cap angle and the text layouts that
 * onDraw then uses. updateProgressAndText stores cumulative progress and requests a redraw. The
 * view itself is rotated -90 degrees so arcs start at the top, and onDraw turns the canvas back
 * for the text.
 */
package com.privaria.golfer.utils.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.privaria.golfer.R
import com.privaria.golfer.utils.Utils
import kotlin.math.roundToInt

open class TrainingProgressDetails @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    /**
     * Margin taken from each side of the text width in getStaticLayout, so wrapped text stays
     * inside the ring.
     */
    private val sideMargin = Utils.dpToPx(context, 30f).toInt()
    /**
     * Shorter side of the view in pixels, set in onActualSize. It stays 0 until the first size
     * change, and while it is 0 updateTextForStaticLayouts builds no layouts.
     */
    protected var smallestSide = 0f
    protected var staticLayoutMainText: StaticLayout? = null
    protected var staticLayoutDescripitonText: StaticLayout? = null

    /**
     * Progress values are fractions of a full circle, stored cumulatively by
     * updateProgressAndText, so each later arc is shorter and is drawn over the one before it.
     */
    protected var goodProgress = 0f
    protected var greatProgress = 0f
    protected var perfectProgress = 0f
    protected var currentSwingCount = 0
    protected var maxSwingCount = 0
    protected var descriptionText = ""
    protected var mainCapsText = ""

    private lateinit var textDescriptionPaint: TextPaint
    protected lateinit var textMainSwingPaint: TextPaint
    protected lateinit var textMainBoldTextPaint: TextPaint

    /**
     * Creates the four stroke paints, the three arc ovals and the three text paints. All stroke
     * paints share the same width, round joins and round caps.
     */
    private fun init() {
        setWillNotDraw(false)
        measure(MeasureSpec.EXACTLY, MeasureSpec.EXACTLY)

        perfectPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = progressLineWidth
            isDither = true
            strokeJoin = Paint.Join.ROUND    // set the join to round you want
            strokeCap = Paint.Cap.ROUND      // set the paint cap to round too
        }

        greatPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = progressLineWidth
            isDither = true
            strokeJoin = Paint.Join.ROUND    // set the join to round you want
            strokeCap = Paint.Cap.ROUND      // set the paint cap to round too
        }

        goodPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = progressLineWidth
            isDither = true
            strokeJoin = Paint.Join.ROUND    // set the join to round you want
            strokeCap = Paint.Cap.ROUND      // set the paint cap to round too
        }

        backPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = progressLineWidth
            isDither = true
            strokeJoin = Paint.Join.ROUND    // set the join to round you want
            strokeCap = Paint.Cap.ROUND      // set the paint cap to round too
        }

        perfectProgressOval = RectF(0f, 0f, this.measuredWidth.toFloat(), this.measuredHeight.toFloat())
        greatProgressOval = RectF(0f, 0f, this.measuredWidth.toFloat(), this.measuredHeight.toFloat())
        goodProgressOval = RectF(0f, 0f, this.measuredWidth.toFloat(), this.measuredHeight.toFloat())

        textMainBoldTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#ffffff")
            typeface = ResourcesCompat.getFont(context, R.font.poppins_medium)
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 36f, context.resources.displayMetrics
            )
            textAlign = Paint.Align.CENTER
        }

        textMainSwingPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFBBBBBB")
            typeface = ResourcesCompat.getFont(context, R.font.poppins_medium)
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 12f, context.resources.displayMetrics
            )
            textAlign = Paint.Align.CENTER
        }

        textDescriptionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFBBBBBB")
            typeface = ResourcesCompat.getFont(context, R.font.poppins_regular)
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 12f, context.resources.displayMetrics
            )
            textAlign = Paint.Align.CENTER
        }
        // Left and top are inset by the stroke width. Right and bottom are overwritten in onDraw
        // from smallestSide, so the width and height read here do not decide the final oval.
        perfectProgressOval = RectF(progressLineWidth, progressLineWidth, this.width.toFloat(), this.height.toFloat())
        greatProgressOval = RectF(progressLineWidth, progressLineWidth, this.width.toFloat(), this.height.toFloat())
        goodProgressOval = RectF(progressLineWidth, progressLineWidth, this.width.toFloat(), this.height.toFloat())
        // Rotating the view by -90 degrees moves angle 0 from the right to the top, so arcs and
        // sweep gradients start at twelve o'clock and run clockwise.
        this.rotation = -90f
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.run {
            val smallestSide = if (this@TrainingProgressDetails.width > this@TrainingProgressDetails.height) this@TrainingProgressDetails.height.toFloat() else this@TrainingProgressDetails.width.toFloat()

            val middle = smallestSide / 2f
            save()
            // Undoes the view's -90 degree rotation for the text only; restore below returns to
            // the rotated frame before the arcs are drawn.
            rotate(90f, middle, middle)
            // TEXT
            staticLayoutMainText?.let {
                val count = save()
                // Text rows sit at fixed fractions of the side: main text at 29%, description at
                // 55%, count at 71%. For a 300 px side that is 87, 165 and 213 px.
                val topText = smallestSide * 0.29f
                translate(middle, topText)
                try {
                    it.draw(this)
                } finally {
                    restoreToCount(count)
                }
            }

            staticLayoutDescripitonText?.let {
                val count = save()
                val topText = smallestSide * 0.55f
                translate(middle, topText)
                try {
                    it.draw(this)
                } finally {
                    restoreToCount(count)
                }
            }

            val topTextY = smallestSide * 0.71f
            drawText("${currentSwingCount}/${maxSwingCount}", middle, topTextY, textMainSwingPaint)

            restore()
            // PROGRESS BARS
            perfectProgressOval.right = smallestSide - progressLineWidth
            perfectProgressOval.bottom = smallestSide - progressLineWidth

            greatProgressOval.right = smallestSide - progressLineWidth
            greatProgressOval.bottom = smallestSide - progressLineWidth

            goodProgressOval.right = smallestSide - progressLineWidth
            goodProgressOval.bottom = smallestSide - progressLineWidth
            drawCircle(middle, middle, middle - progressLineWidth, backPaint)

            // The end angle is truncated to whole degrees, and the start is shifted by
            // degreeOffsetForRoundCap so the round cap, which reaches half a stroke past the arc's
            // end, begins at the top. With a 300 px side and 30 px stroke the offset is 360 * 15 /
            // (270π) ≈ 6.37°, so goodProgress 0.5 sweeps from 6.37° to 180°.
            val goodEndAngle = (360f * goodProgress).toInt()
            val goodStartAngleOffset = if (goodProgress == 0f) 0f else degreeOffsetForRoundCap
            // Good is drawn first because it holds the cumulative sum and is the longest arc.
            // Great and then perfect are painted over it, leaving each color visible only for its
            // own share.
            if (goodProgress != 0f) {
                drawArc(goodProgressOval, goodStartAngleOffset, goodEndAngle - goodStartAngleOffset, false, goodPaint)
            }

            if (greatProgress != 0f) {
                val greatEndAngle = (360f * greatProgress).toInt()
                val greatStartAngleOffset = if (greatProgress == 0f) 0f else degreeOffsetForRoundCap

                drawArc(greatProgressOval, greatStartAngleOffset, greatEndAngle - greatStartAngleOffset, false, greatPaint)
            }

            if (perfectProgress != 0f) {
                val perfectEndAngle = (360f * perfectProgress).toInt()
                val perfectStartAngleOffset = if (perfectProgress == 0f) 0f else degreeOffsetForRoundCap

                drawArc(perfectProgressOval, perfectStartAngleOffset, perfectEndAngle - perfectStartAngleOffset, false, perfectPaint)
            }

            // The large text always shows the perfect share alone, rounded: 0.426 becomes 43%.
            descriptionText = context.getString(R.string.progress_perfect_ball_hits)
            mainCapsText = "${(perfectProgress * 100f).roundToInt()}%"
            updateTextForStaticLayouts()
        }
    }

    private fun onActualSize(width: Int, height: Int) {
        smallestSide = if (width > height) height.toFloat() else width.toFloat()
        // BACKGROUND PROGRESS
        val backGradient = SweepGradient(smallestSide / 2, smallestSide / 2, backGroundColors, floatArrayOf(0f, 0.5f, 1f))

        // PERFECT PROGRESS
        val perfectStops = floatArrayOf(0f, perfectProgress * 0.5f, perfectProgress * 1f)
        // Stops run 0, p/2, p for progress p, spreading the three colors over the arc's own
        // length: with p = 0.6 they sit at 0, 0.3 and 0.6 of a turn. Shaders are only rebuilt
        // here, so the stops use the progress values held at the last size change.
        val perfectGradient = SweepGradient(smallestSide / 2, smallestSide / 2, perfectColors, perfectStops)

        // GREAT PROGRESS
        val greatStops = floatArrayOf(0f, greatProgress * 0.5f, greatProgress * 1f)
        val greatGradient = SweepGradient(smallestSide / 2, smallestSide / 2, greatColors, greatStops)

        // GOOD PROGRESS
        val goodStops = floatArrayOf(0f, goodProgress * 0.5f, goodProgress * 1f)
        val goodGradient = SweepGradient(smallestSide / 2, smallestSide / 2, goodColors, goodStops)

        perfectPaint.shader = perfectGradient
        greatPaint.shader = greatGradient
        goodPaint.shader = goodGradient
        backPaint.shader = backGradient

        // angle taken by half the stroke width on the ring's circumference
        degreeOffsetForRoundCap = 360f * (progressLineWidth / 2f / ((smallestSide - progressLineWidth) * Math.PI.toFloat()))

        descriptionText = context.getString(R.string.progress_perfect_ball_hits)
        mainCapsText = "${(perfectProgress * 100f).roundToInt()}%"

        textMainBoldTextPaint.isAntiAlias = true

        updateTextForStaticLayouts()
    }

    /**
     * Inputs are per-category fractions of a full circle, summed into cumulative values. Example:
     * perfect 0.2, great 0.3 and good 0.1 store 0.2, 0.5 and 0.6, so the arcs end at 72°, 180° and
     * 216°.
     */
    fun updateProgressAndText(perfectProgress: Float, greatProgress: Float, goodProgress: Float, perfectSwingCount: Int, totalSwingCount: Int) {
        this.perfectProgress = perfectProgress
        this.greatProgress = greatProgress + perfectProgress
        this.goodProgress = goodProgress + greatProgress + perfectProgress
        this.currentSwingCount = perfectSwingCount
        this.maxSwingCount = totalSwingCount
        // The percentage text is rebuilt now, so the redraw below shows it.
        mainCapsText = "${(perfectProgress * 100f).roundToInt()}%"
        updateTextForStaticLayouts()
        this.invalidate()
    }

    /**
     * Builds both text layouts from descriptionText and mainCapsText. Before the first size change
     * smallestSide is 0, so nothing is built and onDraw skips the null layouts.
     */
    protected fun updateTextForStaticLayouts() {
        Log.e("test", "smallest side: $smallestSide $sideMargin")
        if (smallestSide > 0) {
            staticLayoutDescripitonText = getStaticLayout(descriptionText, textDescriptionPaint, smallestSide.toInt(), sideMargin)
            staticLayoutMainText = getStaticLayout(mainCapsText, textMainBoldTextPaint, smallestSide.toInt(), sideMargin)
            invalidate()
        }
    }

    /**
     * Layout width is the side minus both margins: a 300 px side with a 60 px margin gives 180 px,
     * and longer text wraps onto extra lines.
     */
    private fun getStaticLayout(text: String, paint: TextPaint, smallestSide: Int, sideMargin: Int = 0): StaticLayout {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(text, 0, text.length, paint, smallestSide - sideMargin * 2).build()
        } else {
            @Suppress("DEPRECATION")
            StaticLayout(text, paint, smallestSide - sideMargin * 2, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        onActualSize(w, h)
    }

    private fun toColor(color: String) = Color.parseColor(color)

    protected var degreeOffsetForRoundCap = 0f
    protected lateinit var perfectPaint: Paint
    protected lateinit var greatPaint: Paint
    protected lateinit var goodPaint: Paint
    protected lateinit var backPaint: Paint
    protected lateinit var perfectProgressOval: RectF
    protected lateinit var greatProgressOval: RectF
    protected lateinit var goodProgressOval: RectF

    /**
     * Stroke width in pixels, also used to inset the ovals and the background circle. Property
     * initializers and init blocks run in declaration order, so this and the color arrays must
     * stay above the init block that calls init().
     */
    val progressLineWidth = Utils.dpToPx(context, 10f)

    val backGroundColors = intArrayOf(
        toColor("#282828"),
        toColor("#282828"),
        toColor("#282828")
    )

    val perfectColors = intArrayOf(
        toColor("#FFFFC200"),
        toColor("#FFFFC200"),
        toColor("#FFFFC200")
    )

    val greatColors = intArrayOf(
        toColor("#FFFF7A00"),
        toColor("#FFFF7A00"),
        toColor("#FFFF7A00")
    )

    val goodColors = intArrayOf(
        toColor("#FFFF3B30"),
        toColor("#FFFF3B30"),
        toColor("#FFFF3B30")
    )

    init {
        init()
    }
}
