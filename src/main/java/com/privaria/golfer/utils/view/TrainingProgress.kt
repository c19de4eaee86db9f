/*
 * Draws a circular progress ring: a light gradient track with an orange gradient arc whose sweep
 * follows a 0..1 progress value, plus a caps title, an optional description and a "current/max"
 * swing counter inside it. onSizeChanged feeds onActualSize, which places the ring, builds the
 * gradient shaders and text layouts that onDraw then uses. setStatusText picks the texts and
 * switches between STATIC, which shows the track and a partial arc, and PROCCESSING, where an Rx
 * interval timer spins a full gradient ring and redraws every 10 ms. The view is rotated -90
 * degrees so arcs start at the top, and the text is counter-rotated upright while drawing; the
 * timer stops on detach and restarts on attach.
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

import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.withTranslation

import com.privaria.golfer.R
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.Utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlin.math.PI
import kotlin.math.min

class TrainingProgress(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : View(context, attrs, defStyleAttr) {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)

    /**
     * Denominator for the counter text and for progress in setSwingCount; replaced by any non-null
     * limitCount passed there.
     */
    private var maxSwingCount = 10
    /**
     * Subtracted on both sides from the text layout width in getStaticLayout.
     */
    private val sideMargin = Utils.dpToPx(context, 30f).toInt()

    private var descriptionText = ""
    private var mainCapsText = ""

    private var isSwingTextCountVisible = true

    private lateinit var backPaint: Paint
    private lateinit var mainPaint: Paint
    private lateinit var shaderProgressMainPaint: Paint
    private lateinit var progressOval: RectF

    private lateinit var textMainBoldTextPaint: TextPaint
    private lateinit var textMainSwingPaint: TextPaint
    private lateinit var textDescriptionPaint: TextPaint

    private var staticLayoutMainText: StaticLayout? = null
    private var staticLayoutDescripitonText: StaticLayout? = null

    /**
     * Stays 0 until onActualSize computes it from the ring size and stroke width.
     */
    private var degreeOffsetForRoundCap: Float = 0f
    private var currentSwingCount = 0

    private var currentState: State = State.STATIC

    private var progress: Float = 0f

    /**
     * Scales the main text's y position; it is 0 until setStatusText sets 1 for TAKE_SWING or 1.55
     * otherwise, so before that the title is drawn at y 0.
     */
    private var extraTopMarginMultiplier = 0f

    enum class State {
        PROCCESSING, STATIC
    }

    var animationDisposable: Disposable? = null
    /**
     * Degrees of spin in PROCCESSING: one degree per 10 ms tick, so a full turn takes 3.6 seconds.
     */
    var currentAnimationAngle = 0L

    private fun init() {
        measure(MeasureSpec.EXACTLY, MeasureSpec.EXACTLY)

        // The three ring paints share stroke settings; their shaders are only set in onActualSize,
        // once the size is known.
        shaderProgressMainPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = progressLineWidth
            isDither = true
            strokeJoin = Paint.Join.ROUND

            strokeCap = Paint.Cap.ROUND
        }

        mainPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = progressLineWidth
            isDither = true
            strokeJoin = Paint.Join.ROUND

            strokeCap = Paint.Cap.ROUND
        }
        backPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = progressLineWidth
            isDither = true
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        progressOval = RectF(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())


        textMainBoldTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#ff171717")
            typeface = ResourcesCompat.getFont(context, R.font.poppins_semibold)
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, context.resources.displayMetrics)
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.2f

        }

        textMainSwingPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#ff171717")
            typeface = ResourcesCompat.getFont(context, R.font.poppins_medium)
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, context.resources.displayMetrics)
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.2f
        }

        textDescriptionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFBBBBBB")
            typeface = ResourcesCompat.getFont(context, R.font.poppins_regular)
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, context.resources.displayMetrics)
            textAlign = Paint.Align.CENTER
        }


        // Replaces the rect from above; width and height are still 0 during construction, so
        // onActualSize sets the real bounds.
        progressOval = RectF(progressLineWidth, progressLineWidth, width.toFloat(), height.toFloat())

        // drawArc measures 0 degrees at three o'clock, so this turn makes arcs start at twelve
        // o'clock and grow clockwise.
        rotation = -90f
    }


    override fun onDraw(canvasNullable: Canvas?) {
        canvasNullable?.let { canvas ->

            val side = (if (width > height) height else width).toFloat()

            val textXCoordinate = side / 2f


            canvas.save()

            // Undoes the view's -90 degree rotation for the text only, about the center of the
            // square side; restore() below brings the rotated canvas back for the ring.
            canvas.rotate(90f, side / 2f, side / 2f)


            // Layouts are translated to the horizontal center; with side 300 and TAKE_SWING the
            // title sits at 0.29 × 300 × 1 = 87, and at 134.85 with the 1.55 multiplier.
            staticLayoutMainText?.let { layout ->
                canvas.withTranslation(side / 2f, DRAW_MAIN_TEXT_Y_COORDINATE * side * extraTopMarginMultiplier) {
                    layout.draw(this)
                }
            }
            staticLayoutDescripitonText?.let { layout ->
                canvas.withTranslation(side / 2f, DRAW_CAPTION_TEXT_Y_COORDINATE * side) {
                    layout.draw(this)
                }
            }

            if (isSwingTextCountVisible) {
                val swingText = "$currentSwingCount/$maxSwingCount"
                // Baseline y is a fraction of the side, e.g. 0.71 × 300 = 213.
                canvas.drawText(swingText, textXCoordinate, DRAW_SMALL_TEXT_Y_COORDINATE * side, textMainBoldTextPaint)
            }


            canvas.restore()

            when (currentState) {
                State.STATIC -> {
                    // The full track is drawn first so the progress arc paints over it.
                    canvas.drawCircle(progressOval.centerX(), progressOval.centerY(), progressOval.width() / 2f, backPaint)
                    drawProgress(canvas, progressOval, progress, mainPaint)
                }
                State.PROCCESSING -> {
                    canvas.save()

                    // Turns the whole full-circle gradient by the tick angle, so its white
                    // highlight appears to circle the ring.
                    canvas.rotate(currentAnimationAngle.toFloat(), progressOval.centerX(), progressOval.centerY())
                    drawProgress(canvas, progressOval, 1f, shaderProgressMainPaint)

                    canvas.restore()

                }

            }
        }
    }

    /**
     * Disposing any earlier subscription before subscribing again keeps at most one timer running;
     * STATIC also resets the spin angle so the next spin starts at 0.
     */
    fun setState(state: State) {
        currentState = state

        when (state) {
            State.STATIC -> {
                currentAnimationAngle = 0L
                animationDisposable?.dispose()
            }
            State.PROCCESSING -> {
                animationDisposable?.dispose()
                // The interval emits off the main thread; observeOn moves each tick to the main
                // thread before the view is touched.
                animationDisposable = Observable.interval(10, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe({
                    // The tick count grows without bound, so the modulo keeps the angle within
                    // 0..359.
                    currentAnimationAngle = (it % 360)
                    invalidate()
                }, {
                    it.printStackTrace()
                })
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The spin stopped on detach starts again when the view is back in a window.
        if (currentState == State.PROCCESSING) setState(currentState)
    }

    override fun onDetachedFromWindow() {
        // The timer holds this view and its context, so it stops with the window.
        animationDisposable?.dispose()
        super.onDetachedFromWindow()
    }

    /**
     * A round cap reaches half a stroke past the arc's start, so partial arcs start at
     * degreeOffsetForRoundCap; e.g. progress 0.5 with a 6.37 offset gives start 6.37 and sweep
     * 173.63, ending at 180. Progress 0 gives a zero sweep, and 1 or more a full 360 from 0.
     */
    private fun drawProgress(canvas: Canvas, mainRect: RectF, progress: Float, mainPaint: Paint) {
        val startAngle = if (progress >= 1f) {
            0f
        } else {
            when (progress) {
                0f -> 0f
                else -> degreeOffsetForRoundCap
            }
        }
        val sweepAngle = if (progress >= 1f) {
            toAngle(1f) - 0f
        } else {
            toAngle(progress) - startAngle
        }
        canvas.drawArc(mainRect, startAngle, sweepAngle, false, mainPaint)
    }

    /**
     * Runs on every size change and rebuilds shaders, ring bounds, the cap offset and text layouts
     * from the new size.
     */
    private fun onActualSize(width: Int, height: Int) {
        smallestSide = min(width, height).toFloat()

        val backShader = SweepGradient(smallestSide / 2f, smallestSide / 2f, backGroundColors, floatArrayOf(0f, 0.5f, 1f))
        // The stops 0, 0.5p, p stretch the orange gradient over the drawn arc only, using progress
        // as it is at this call; setProgress and setSwingCount do not rebuild it.
        val mainProgressShader = SweepGradient(smallestSide / 2f, smallestSide / 2f, mainColors, floatArrayOf(0f, 0.5f * progress, 1f * progress))

        // Inset by half the stroke keeps the stroke inside the view; e.g. width 300 with a 30 px
        // stroke gives left and top 45, right and bottom 285.
        val marginForProgress = progressLineWidth / 2f

        progressOval.left = marginForProgress + progressLineWidth
        progressOval.top = marginForProgress + progressLineWidth
        progressOval.right = width.toFloat() - marginForProgress
        progressOval.bottom = height.toFloat() - marginForProgress

        val processingShader = SweepGradient(smallestSide / 2f, smallestSide / 2f, firsColor, floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f))

        shaderProgressMainPaint.setShader(processingShader)
        mainPaint.setShader(mainProgressShader)
        backPaint.setShader(backShader)

        // angle taken up by half of the round cap, so the arc does not start ahead of zero
        val circleLength = (smallestSide - progressLineWidth) * PI.toFloat()
        // With side 300 and a 30 px stroke: circleLength = 270π ≈ 848.2, fraction = 15 / 848.2 ≈
        // 0.0177, offset ≈ 6.37 degrees.
        val roundCapFraction = progressLineWidth / 2f / circleLength
        degreeOffsetForRoundCap = 360 * roundCapFraction
        Log.e("tesT", "circleLength $circleLength $roundCapFraction $degreeOffsetForRoundCap")

        // Until setStatusText chooses a status, the texts are the TAKE_SWING strings; a chosen
        // status keeps its texts through size changes.
        if (mainCapsText.isEmpty()) {
            descriptionText = context.getString(R.string.progress_description_title)
            mainCapsText = context.getString(R.string.take_swing_progress_title).toUpperCase()
        }

        textMainBoldTextPaint.isAntiAlias = true

        updateTextForStaticLayouts()

    }

    /**
     * Does nothing before the first size change, so setStatusText called earlier only stores
     * texts, and onActualSize builds their layouts later.
     */
    private fun updateTextForStaticLayouts() {
        Log.e("test", "smallest side: $smallestSide $sideMargin")
        if (smallestSide > 0) {
            staticLayoutDescripitonText = getStaticLayout(descriptionText, textDescriptionPaint, smallestSide.toInt(), sideMargin)
            staticLayoutMainText = getStaticLayout(mainCapsText, textMainBoldTextPaint, smallestSide.toInt(), sideMargin)
            invalidate()
        }
    }

    /**
     * Layout width is the side minus both margins, e.g. 300 − 2 × 90 = 120 px; below API 23 the
     * layout is center-aligned explicitly, while the builder keeps its default alignment.
     */
    private fun getStaticLayout(text: String, paint: TextPaint, smallestSide: Int, sideMargin: Int = 0): StaticLayout {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(text, 0, text.length, paint, smallestSide - (sideMargin * 2)).build()
        } else {
            StaticLayout(text, paint, smallestSide - (sideMargin * 2), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
        }
    }


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Log.e("test", "onSizeChanged $w $h $oldw $oldh")
        onActualSize(w, h)
    }

    /**
     * 0 until onActualSize runs, which gates layout building in updateTextForStaticLayouts.
     */
    private var smallestSide = 0f

    /**
     * Y positions as fractions of the shorter view side.
     */
    companion object {
        private const val DRAW_MAIN_TEXT_Y_COORDINATE: Float = 0.29f
        private const val DRAW_CAPTION_TEXT_Y_COORDINATE: Float = 0.45f
        private const val DRAW_SMALL_TEXT_Y_COORDINATE: Float = 0.71f
    }

    /**
     * Declared above the init block, so it already has its value when init() builds the paints;
     * Kotlin runs property initializers and init blocks in declaration order.
     */
    val progressLineWidth = Utils.dpToPx(context, 10f)


    val backGroundColors = intArrayOf(
            toColor("#FFEFEFEF"),
            toColor("#FFFCFCFC"),
            toColor("#FFEFEFEF")
    )
    val mainColors = intArrayOf(
            toColor("#FFFF7A00"),
            toColor("#FFFFd354"),
            toColor("#FFFF7A00")
    )
    /**
     * Five stops with white in the middle, used only by the spinning PROCCESSING ring.
     */
    private val firsColor = intArrayOf(
            toColor("#FFFF7A00"),
            toColor("#FFFFd354"),
            toColor("#FFFFFF"),
            toColor("#FFFFd354"),
            toColor("#FFFF7A00")
    )

    /**
     * Runs after every property declared above, including the stroke width and color arrays;
     * moving it higher would leave those unset while init() reads them.
     */
    init {
        init()
    }

    private fun toColor(colorString: String): Int {
        return Color.parseColor(colorString)
    }

    /**
     * Each status carries its title resource and whether the swing counter is shown.
     */
    enum class StatusText(@StringRes var textRes: Int, var swingTextVisibility: Boolean) {
        TAKE_SWING(R.string.take_swing_progress_title, true),
        PROCESS_SWING(R.string.process_swing_progress_title, false),
        ATTACH_LABEL(R.string.attach_label_progress_title, false)
    }

    fun setStatusText(statusText: StatusText) {
        mainCapsText = context.getString(statusText.textRes).toUpperCase()

        // Only PROCESS_SWING starts the spinning timer; the other statuses stop it.
        setState(if (statusText == StatusText.PROCESS_SWING) State.PROCCESSING else State.STATIC)

        extraTopMarginMultiplier = if (statusText == StatusText.TAKE_SWING) 1f else 1.55f

        // Only TAKE_SWING shows a description; other statuses clear it and push the title lower
        // with the 1.55 multiplier.
        descriptionText = if (statusText == StatusText.TAKE_SWING) context.getString(R.string.progress_description_title) else ""

        isSwingTextCountVisible = statusText.swingTextVisibility

        updateTextForStaticLayouts()
    }


    /**
     * A null limitCount keeps the current maximum. With calculateProgress, 3 of 10 gives 0.3, and
     * 12 of 10 is held at 1.
     */
    fun setSwingCount(swingCount: Int, limitCount: Int? = Constants.requiredSwingCount, calculateProgress: Boolean = false) {
        currentSwingCount = swingCount
        limitCount?.let { maxSwingCount = it }

       if (calculateProgress) {
           val progress = swingCount.toFloat() / maxSwingCount.toFloat()
           this.progress =  if (progress >= 1f) 1f else progress
       }

        invalidate()
    }

    fun setProgress(progressFloat: Float) {
        // Clamps into 0..1 so drawProgress never sweeps past a full circle.
        this.progress = if (progressFloat >= 1f) 1f else if (progressFloat <= 0f) 0f else progressFloat
        invalidate()
    }

    /**
     * Converts a fraction of the circle to degrees, e.g. 0.25 becomes 90.
     */
    private fun toAngle(length: Float) = 360f * length
}
