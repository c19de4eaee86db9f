/*
 * Draws three concentric ring gauges around a white centre disc that holds an uppercase status
 * caption, as a custom Android View. onSizeChanged calls onActualSize, which lays out the ring
 * rectangles, builds the sweep-gradient shaders, computes the round-cap angle offset and rebuilds
 * the caption layout; onDraw then reads those shared fields. setProgress sets how full each ring
 * is, and a value above 1 paints an extra overflow arc. setStatusText picks the caption and
 * switches between the static gauge and a spinning gradient state driven by an RxJava timer. The
 * whole view is rotated by -90 degrees so arcs start at the top, and the caption is drawn
 * counter-rotated.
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
import android.util.TypedValue
import android.view.View
import android.widget.NumberPicker

import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.withTranslation

import com.privaria.golfer.R
import com.privaria.golfer.utils.Utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Nothing useful is drawn until the view gets a size, because every ring rectangle stays empty
 * until onActualSize runs.
 */
class TripleProgress
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    // Fills the white disc in the middle that sits behind the caption.
    private lateinit var textOvalPaint: Paint
    // Caption shown in the disc, already uppercased; empty means no caption has been set yet, and
    // onActualSize then puts in the take-swing title.
    private var mainCapsText = ""

    // main Paints
    private lateinit var firstProgressMainPaint: Paint
    private lateinit var secondProgressMainPaint: Paint
    private lateinit var thirdProgressMainPaint: Paint

    // Draw the part of a ring's progress above 1, as a second arc laid over the same track.
    private lateinit var firstOverflowProgressMainPaint: Paint
    private lateinit var secondOverflowProgressMainPaint: Paint
    private lateinit var thirdOverflowProgressMainPaint: Paint
    // Its shader comes from onActualSize; it paints the full background track of each ring, only
    // in the STATIC state.
    private lateinit var backPaint: Paint

    // shader Paints
    private lateinit var shaderFirstProgressMainPaint: Paint
    // Their gradient shaders are set in onActualSize; these paints are only used while spinning in
    // the PROCESSING state.
    private lateinit var shaderSecondProgressMainPaint: Paint
    private lateinit var shaderThirdProgressMainPaint: Paint

    // Text paints
    private lateinit var textMainBoldTextPaint: TextPaint
    private lateinit var textMainSwingPaint: TextPaint

    // Bounds of the three ring arcs, filled in by onActualSize; they stay empty rectangles before
    // the first size change.
    private lateinit var firstProgressOval: RectF
    private lateinit var secondProgressOval: RectF
    private lateinit var thirdProgressOval: RectF

    // Get exactly the same bounds as the matching main oval, so the overflow arc lies on top of
    // the ring's own track.
    private lateinit var firstOverflowProgressOval: RectF
    private lateinit var secondOverflowProgressOval: RectF
    private lateinit var thirdOverflowProgressOval: RectF
    private lateinit var textCircleOval: RectF

    // Shorter side of the view; it stays 0 until the first size, which updateTextForStaticLayouts
    // uses as its "not laid out yet" check.
    private var smallestSide = 0f
    private var staticLayoutMainText: StaticLayout? = null
    // Angle in degrees that the round stroke cap reaches past an arc's end; arcs start this far in
    // so the cap does not stick out behind the start.
    private var degreeOffsetForRoundCap = 0f

    // Chooses the onDraw branch; setState changes it and starts or stops the timer to match.
    private var currentState: State = State.STATIC
    var animationDisposable: Disposable? = null
    // Spin angle in degrees, 0 to 359, written by the timer in setState and read by onDraw.
    var currentAnimationAngle: Long = 0

    // 1.0 is a full ring; 1.75 draws a full ring plus an overflow arc of 0.75 of a turn, 270
    // degrees less the cap offset.
    var firstProgress = 1.75f
    var secondProgress = 1.5f
    var thirdProgress = 1.35f

    // Shared stroke width of every ring paint, and the unit for spacing the rings in onActualSize.
    private val progressLineWidth = Utils.dpToPx(context, 10f)

    // Each array holds three colours that match the three stop positions given to its
    // SweepGradient in onActualSize.
    private val backGroundColors = intArrayOf(
        toColor("#FFEFEFEF"),
    toColor("#FFFCFCFC"),
    toColor("#FFEFEFEF")
    )

    private val firstColor = intArrayOf(
        toColor("#B618F9"),
        toColor("#FFFFFF"),
        toColor("#B618F9")
    )

    private val secondColor = intArrayOf(
        toColor("#5076FF"),
        toColor("#FFFFFF"),
        toColor("#5076FF")
    )

    private val thirdColor = intArrayOf(
        toColor("#1BCA8B"),
        toColor("#FFFFFF"),
        toColor("#1BCA8B")
    )

    private val defaultFirstProgressColor = toColor("#B618F9")
    private val defaultSecondProgressColor = toColor("#5076FF")
    private val defaultThirdProgressColor = toColor("#1BCA8B")

    private val defaultFirstOverflowProgressColor = toColor("#6A0595")
    private val defaultSecondOverflowProgressColor = toColor("#002FD4")
    private val defaultThirdOverflowProgressColor = toColor("#009571")

    // Each entry names the caption string resource; setStatusText spins the rings only for
    // PROCESS_SWING.
    enum class StatusText(@StringRes var textRes: Int) {
        TAKE_SWING(R.string.take_swing_progress_title),
        PROCESS_SWING(R.string.process_swing_progress_title),
        ATTACH_LABEL(R.string.attach_label_progress_title)
    }

    enum class State {
        PROCESSING,
        STATIC
    }

    enum class RingNumber {
        FIRST,
        SECOND,
        THIRD
    }

    init {
        init()
    }

    // A null colour leaves the paint's default colour, which suits the paints whose colour comes
    // from a shader set later.
    private fun initPaint(@ColorInt color: Int? = null): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color?.let { this.color = it }
        style = Paint.Style.STROKE
        strokeWidth = progressLineWidth
        isDither = true
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    // Builds every paint and rectangle once; the rectangles get their real bounds only in
    // onActualSize.
    private fun init() {
        this.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY)

        firstProgressMainPaint = initPaint(defaultFirstProgressColor)
        secondProgressMainPaint = initPaint(defaultSecondProgressColor)
        thirdProgressMainPaint =  initPaint(defaultThirdProgressColor)

        firstOverflowProgressMainPaint = initPaint(defaultFirstOverflowProgressColor)
        secondOverflowProgressMainPaint = initPaint(defaultSecondOverflowProgressColor)
        thirdOverflowProgressMainPaint = initPaint(defaultThirdOverflowProgressColor)

        backPaint = initPaint()
        shaderFirstProgressMainPaint = initPaint()
        shaderSecondProgressMainPaint = initPaint()
        shaderThirdProgressMainPaint = initPaint()

        textOvalPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = toColor("#FFFFFF")
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = progressLineWidth
            isDither = true
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        firstProgressOval = RectF()
        secondProgressOval = RectF()
        thirdProgressOval = RectF()

        firstOverflowProgressOval = RectF()
        secondOverflowProgressOval = RectF()
        thirdOverflowProgressOval = RectF()

        textCircleOval = RectF()

        textMainBoldTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#ff171717")
            typeface = ResourcesCompat.getFont(context, R.font.poppins_semibold)
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                12f,
                context.resources.displayMetrics
            )
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.2f
        }

        textMainSwingPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#ff171717")
            typeface = ResourcesCompat.getFont(context, R.font.poppins_medium)
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                12f,
                context.resources.displayMetrics
            )
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.2f
        }

        // Turns the view a quarter turn back so angle 0 of the canvas arcs points up; onDraw
        // counter-rotates the caption.
        rotation = -90f
    }

    // Swaps in new paints in the accent colour or the defaults for the main and overflow arcs of
    // one ring. Nothing is invalidated here, so the change shows at the next onDraw.
    fun setRingAccentColor(
        shouldBeAccentColor: Boolean,
        ringNumber: RingNumber
    ) {
        if (shouldBeAccentColor) {
            when (ringNumber) {
                RingNumber.FIRST -> {
                    firstProgressMainPaint = initPaint(ContextCompat.getColor(context, R.color.colorAccent))
                    firstOverflowProgressMainPaint = initPaint(
                        ContextCompat.getColor(context, R.color.colorAccent)
                    )
                }

                RingNumber.SECOND -> {
                    secondProgressMainPaint = initPaint(ContextCompat.getColor(context, R.color.colorAccent))
                    secondOverflowProgressMainPaint = initPaint(
                        ContextCompat.getColor(context, R.color.colorAccent)
                    )
                }

                RingNumber.THIRD -> {
                    thirdProgressMainPaint = initPaint(ContextCompat.getColor(context, R.color.colorAccent))
                    thirdOverflowProgressMainPaint = initPaint(
                        ContextCompat.getColor(context, R.color.colorAccent)
                    )
                }
                else -> {
                    // do nothing
                }
            }
        } else {
            when (ringNumber) {
                RingNumber.FIRST -> {
                    firstProgressMainPaint = initPaint(defaultFirstProgressColor)
                    firstOverflowProgressMainPaint = initPaint(defaultFirstOverflowProgressColor)
                }

                RingNumber.SECOND -> {
                    secondProgressMainPaint = initPaint(defaultSecondProgressColor)
                    secondOverflowProgressMainPaint = initPaint(defaultSecondOverflowProgressColor)
                }

                RingNumber.THIRD -> {
                    thirdProgressMainPaint = initPaint(defaultThirdProgressColor)
                    thirdOverflowProgressMainPaint = initPaint(defaultThirdOverflowProgressColor)
                }
                else -> {
                    // do nothing
                }
            }
        }
    }

    // Paint order matters: first the centre disc, then the caption in a counter-rotated frame,
    // then the rings for the current state. save and restore keep each rotation from leaking into
    // later drawing.
    override fun onDraw(canvas: Canvas?) {
        canvas?.let {
            it.drawCircle(
                textCircleOval.centerX(),
                textCircleOval.centerY(),
                textCircleOval.width() / 2f,
                textOvalPaint
            )

            // Uses the shorter side, so the caption centre matches the square area the rings fit
            // into.
            val smallestWidth = if (this.width > this.height) {
                this.height.toFloat()
            } else {
                this.width.toFloat()
            }

            val halfWidth = smallestWidth / 2f

            // rotate text
            it.save()
            // Cancels the view's -90 degree rotation around the centre of the square, so the
            // caption reads upright.
            it.rotate(
                90f,
                halfWidth,
                halfWidth
            )

            staticLayoutMainText?.let { staticLayout ->
                val offsetYPercent = (staticLayout.height / 2) / smallestWidth
                val centerX = textCircleOval.centerX()
                val centerY = 0.5f - offsetYPercent

                it.withTranslation(
                    centerX,
                    smallestWidth * centerY
                ) {
                    staticLayout.draw(it)
                }
            }

            it.restore()

            // STATIC draws the gradient tracks and then the real progress; PROCESSING draws full
            // gradient rings turned by the spin angle.
            when (currentState) {
                State.STATIC -> {
                    it.drawCircle(
                        firstProgressOval.centerX(),
                        firstProgressOval.centerY(),
                        firstProgressOval.width() / 2f,
                        backPaint
                    )

                    it.drawCircle(
                        secondProgressOval.centerX(),
                        secondProgressOval.centerY(),
                        secondProgressOval.width() / 2f,
                        backPaint
                    )

                    it.drawCircle(
                        thirdProgressOval.centerX(),
                        thirdProgressOval.centerY(),
                        thirdProgressOval.width() / 2f,
                        backPaint
                    )

                    drawProgress(
                        it,
                        firstProgressOval,
                        firstProgress,
                        firstProgressMainPaint,
                        firstOverflowProgressOval,
                        firstOverflowProgressMainPaint
                    )

                    drawProgress(
                        it,
                        secondProgressOval,
                        secondProgress,
                        secondProgressMainPaint,
                        secondOverflowProgressOval,
                        secondOverflowProgressMainPaint
                    )

                    drawProgress(
                        it,
                        thirdProgressOval,
                        thirdProgress,
                        thirdProgressMainPaint,
                        thirdOverflowProgressOval,
                        thirdOverflowProgressMainPaint
                    )
                }
                State.PROCESSING -> {
                    // rotate view
                    it.save()
                    // Turns every ring around the first ring's centre by the timer angle, which
                    // makes the gradients look like they spin.
                    it.rotate(
                        currentAnimationAngle.toFloat(),
                        firstProgressOval.centerX(),
                        firstProgressOval.centerY()
                    )

                    // A progress of 1.0 leaves no overflow in drawProgress, so the overflow oval
                    // and paint passed here are never drawn.
                    drawProgress(
                        it,
                        firstProgressOval,
                        1.0f,
                        shaderFirstProgressMainPaint,
                        firstOverflowProgressOval,
                        firstOverflowProgressMainPaint,
                    )

                    drawProgress(
                        it,
                        secondProgressOval,
                        1.0f,
                        shaderSecondProgressMainPaint,
                        secondOverflowProgressOval,
                        secondOverflowProgressMainPaint,
                    )

                    drawProgress(
                        it,
                        thirdProgressOval,
                        1.0f,
                        shaderThirdProgressMainPaint,
                        thirdOverflowProgressOval,
                        thirdOverflowProgressMainPaint,
                    )

                    it.restore()
                }
            }
        }
    }

    // Splits a progress value into a main arc, at most one full turn, and an optional overflow arc
    // for the part above 1.
    private fun drawProgress(
        canvas: Canvas,
        mainRect: RectF,
        progress: Float,
        mainPaint: Paint,
        overFlowRect: RectF,
        overFlowPaint: Paint

    ) {
        var startAngle = 0f
        var sweepFraction: Float
        var overColorProgress: Float

        when {
            // A full main ring starts at 0 so it closes with no gap; anything past 1 becomes the
            // overflow share, e.g. 1.35 gives 0.35.
            progress >= 1 -> {
                sweepFraction = 1f
                overColorProgress = progress - 1
            }
            // Partial rings start at the cap offset so the round cap's back edge sits at the top
            // instead of before it.
            progress != 0f -> {
                sweepFraction = progress
                overColorProgress = 0f
                startAngle = degreeOffsetForRoundCap
            }
            else -> {
                // Zero gives startAngle 0 and a sweep of 0 − 0, so the arc draws nothing.
                sweepFraction = 0f
                overColorProgress = 0f
            }
        }

        // The sweep is measured from the shifted start, so the arc still ends at progress × 360;
        // progress 0.5 with a 6 degree offset sweeps from 6 to 180.
        canvas.drawArc(
            mainRect,
            startAngle,
            sweepFraction.toAngle() - startAngle,
            false,
            mainPaint
        )

        // For 0.75 overflow with a 6 degree offset, the angle is 270 − 6 = 264, drawn from 6 so it
        // ends at 270.
        if (overColorProgress > 0) {
            val angle = overColorProgress.toAngle() -
                    degreeOffsetForRoundCap

            canvas.drawArc(
                overFlowRect,
                degreeOffsetForRoundCap,
                angle,
                false,
                overFlowPaint
            )
        }
    }

    // Works out all size-dependent state from the new width and height: ring bounds, gradients,
    // the cap offset and the caption layout. With a 30 px line and 12 px margin, the insets go
    // offset 15, second 57, third 99 and text disc 141, so each ring sits one line width plus
    // margin inside the last.
    private fun onActualSize(w: Int, h: Int) {
        smallestSide = if (w > h) h.toFloat() else w.toFloat()

        val margin = Utils.dpToPx(context, 4f)
        val offset = progressLineWidth / 2

        val secondProgressOffset = offset + progressLineWidth + margin
        val thirdProgressOffset = secondProgressOffset + progressLineWidth + margin
        val textCircleOffset = thirdProgressOffset + progressLineWidth + margin

        val wF = w.toFloat()
        val hF = h.toFloat()

        // Left and top are inset by offset plus a line width, while right and bottom are inset by
        // offset alone.
        firstProgressOval.left = offset + progressLineWidth
        firstProgressOval.top = offset + progressLineWidth
        firstProgressOval.right = wF - offset
        firstProgressOval.bottom = hF - offset

        secondProgressOval.left = secondProgressOffset + progressLineWidth
        secondProgressOval.top = secondProgressOffset + progressLineWidth
        secondProgressOval.right = wF - secondProgressOffset
        secondProgressOval.bottom = hF - secondProgressOffset

        thirdProgressOval.left = thirdProgressOffset + progressLineWidth
        thirdProgressOval.top = thirdProgressOffset + progressLineWidth
        thirdProgressOval.right = wF - thirdProgressOffset
        thirdProgressOval.bottom = hF - thirdProgressOffset

        // The text disc continues the same inset pattern one step inside the third ring; its width
        // sets the caption's wrap width.
        textCircleOval.left = textCircleOffset + progressLineWidth
        textCircleOval.top = textCircleOffset + progressLineWidth
        textCircleOval.right = wF - textCircleOffset
        textCircleOval.bottom = hF - textCircleOffset

        firstOverflowProgressOval.left = offset + progressLineWidth
        firstOverflowProgressOval.top = offset + progressLineWidth
        firstOverflowProgressOval.right = wF - offset
        firstOverflowProgressOval.bottom = hF - offset

        secondOverflowProgressOval.left = secondProgressOffset + progressLineWidth
        secondOverflowProgressOval.top = secondProgressOffset + progressLineWidth
        secondOverflowProgressOval.right = wF - secondProgressOffset
        secondOverflowProgressOval.bottom = hF - secondProgressOffset

        thirdOverflowProgressOval.left = thirdProgressOffset + progressLineWidth
        thirdOverflowProgressOval.top = thirdProgressOffset + progressLineWidth
        thirdOverflowProgressOval.right = wF - thirdProgressOffset
        thirdOverflowProgressOval.bottom = hF - thirdProgressOffset

        // All gradients sweep around the centre of the shorter side, with three colour stops at
        // the positions listed.
        val backGradient = SweepGradient(
            smallestSide / 2f,
            smallestSide / 2f,
            backGroundColors,
            floatArrayOf(0f, 0.5f, 1f)
        )

        val firstGradient = SweepGradient(
            smallestSide / 2f,
            smallestSide / 2f,
            firstColor,
            floatArrayOf(0f, 0.5f, 1f)
        )

        // Stops end at 0.76, so the rest of the turn keeps the last colour; the third gradient
        // ends at 0.4 the same way.
        val secondGradient = SweepGradient(
            smallestSide / 2f,
            smallestSide / 2f,
            secondColor,
            floatArrayOf(0f, 0.38f, 0.76f)
        )

        val thirdGradient = SweepGradient(
            smallestSide / 2f,
            smallestSide / 2f,
            thirdColor,
            floatArrayOf(0f, 0.2f, 0.4f)
        )

        backPaint.shader = backGradient
        shaderFirstProgressMainPaint.shader = firstGradient
        shaderSecondProgressMainPaint.shader = secondGradient
        shaderThirdProgressMainPaint.shader = thirdGradient

        degreeOffsetForRoundCap =
            (progressLineWidth / 2.0f) / (((smallestSide - progressLineWidth)) * Math.PI.toFloat()) * 360

        // Until setStatusText sets a text, it is the take-swing title; a text set earlier is
        // kept through size changes.
        if (mainCapsText.isEmpty()) mainCapsText = context.getString(R.string.take_swing_progress_title).uppercase()
        textMainBoldTextPaint.isAntiAlias = true

        // Runs last because it needs the text disc's width and the caption set just above.
        updateTextForStaticLayouts(textCircleOval.width())
    }

    // Only rebuilds once a size is known; before that the disc width is 0, and the caption stays
    // stored until onActualSize rebuilds it.
    private fun updateTextForStaticLayouts(width: Float) {
        if (smallestSide > 0f) {
            staticLayoutMainText = getStaticLayout(
                mainCapsText,
                textMainBoldTextPaint,
                width.toInt()
            )
            invalidate()
        }
    }

    // The wrap width is smallestSide minus both side margins; the older constructor uses centre
    // alignment, line spacing multiplier 1, no extra spacing and no font padding.
    private fun getStaticLayout(
        text: String,
        paint: TextPaint,
        smallestSide: Int,
        sideMargin: Int = 0
    ): StaticLayout =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(
                text,
                0,
                text.length,
                paint,
                smallestSide - 2 * sideMargin
            ).build()
        } else {
            StaticLayout(
                text,
                paint,
                smallestSide - 2 * sideMargin,
                Layout.Alignment.ALIGN_CENTER,
                1f,
                0f,
                false
            )
        }

    // Each size change lays the whole view out again, including the first one after layout.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        onActualSize(w, h)
    }

    private fun toColor(color: String) = Color.parseColor(color)

    // A custom text overrides the resource string, and either way it is uppercased with the
    // default locale. PROCESS_SWING starts spinning and any other status stops it, so caption and
    // animation change together.
    fun setStatusText(statusText: StatusText, customText: String? = null) {
        val text = customText ?: context.getString(statusText.textRes)
        mainCapsText = text.uppercase()

        when (statusText) {
            StatusText.PROCESS_SWING -> {
                setState(State.PROCESSING)
            }
            else -> {
                setState(State.STATIC)
            }
        }

        NumberPicker(context).displayedValues

        // Rebuilds the caption now if the view is already sized; otherwise the next onActualSize
        // picks up mainCapsText.
        updateTextForStaticLayouts(textCircleOval.width())
    }

    // Any running timer is disposed before a new one starts, so repeated PROCESSING calls never
    // stack timers. STATIC also resets the angle so the next spin starts from 0.
    private fun setState(state: State) {
        currentState = state
        when (state) {
            State.STATIC -> {
                currentAnimationAngle = 0
                animationDisposable?.dispose()
            }

            State.PROCESSING -> {
                animationDisposable?.dispose()
                // The counter goes up by one every 10 ms and is wrapped to 0–359, so one full turn
                // takes 3.6 seconds; ticks are handed to the main thread before the view is
                // invalidated.
                animationDisposable = Observable.interval(10, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            currentAnimationAngle = it % 360
                            invalidate()
                        },
                        {
                            it.printStackTrace()
                        }
                    )
            }

            else -> {
                // do nothing
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The spin stopped on detach starts again when the view is back in a window.
        if (currentState == State.PROCESSING) setState(currentState)
    }

    override fun onDetachedFromWindow() {
        // The timer holds this view and its context, so it stops with the window.
        animationDisposable?.dispose()
        super.onDetachedFromWindow()
    }

    // The order is first ring tempo, second backSwing, third downSwing, which is not the order of
    // the parameters.
    fun setProgress(tempo: Double, downSwing: Double, backSwing: Double) {
        this.firstProgress = tempo.toFloat()
        this.secondProgress = backSwing.toFloat()
        this.thirdProgress = downSwing.toFloat()

        invalidate()
    }

    // Turns a share of a turn into degrees; 0.5 gives 180.
    private fun Float.toAngle() = this * 360f
}
