/*
 * Draws a rounded bar filled with a four-color horizontal gradient whose end point sweeps across
 * the bounds once every 1500 ms. It implements Animatable so a hosting ProgressBar can start and
 * stop it, and Runnable so it can reschedule itself. start records the start time and calls run,
 * run invalidates and posts itself again, draw reads the elapsed time to place the gradient, and
 * stop removes the pending run.
 */
package com.privaria.golfer.ui.view

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.animation.AnimationUtils

class ProgressDrawable : Drawable(), Animatable, Runnable {
    var paint = Paint()
    private var mIsRunning = false
    private var mStartTicks: Long = 0

    init {
        paint.strokeWidth = 32F
    }

    override fun draw(canvas: Canvas){

        val loopPercent = calculateCurrentLoopPercent()

        val colors = intArrayOf(  Color.parseColor("#FEFADB"),
            Color.parseColor("#FFC200"),
            Color.parseColor("#FF5C00"),
            Color.parseColor("#FF9900"))

        val positions = floatArrayOf(0.0067F, 0.3508F, 0.6966F, 1F)

        val canvasWidth = bounds.width().toFloat()
        val canvasHeight = bounds.height().toFloat()
        // Gradient end follows the loop progress, reaching 1.5x the width
        val linearGradient = LinearGradient(
            0f, 0f,
            (loopPercent * canvasWidth) * 1.5F, 0f,
            colors,
            positions,
            Shader.TileMode.CLAMP
        )

        paint.shader = linearGradient

        val rect = RectF(0F, 0F, canvasWidth, canvasHeight)
        // Corner radii of half the height turn the rectangle into a pill shape.
        canvas.drawRoundRect(rect, canvasHeight / 2, canvasHeight / 2, paint)
    }

    /**
     * Returns the fraction of the current 1500 ms loop. Each whole period that has passed is
     * subtracted and also added to mStartTicks, so the next call measures from the newer base; for
     * example, 2250 ms elapsed gives 0.5 and moves the start 1500 ms forward. When not running it
     * returns 0.5, which puts the gradient end at 0.75 of the width.
     */
    private fun calculateCurrentLoopPercent(): Float {
        if(isRunning) {
            val currentTicks = AnimationUtils.currentAnimationTimeMillis()
            val elapsedTicks = currentTicks - mStartTicks
            var percentOfCurrentLoop = elapsedTicks / PERIOD.toFloat()

            while(percentOfCurrentLoop > 1){
                percentOfCurrentLoop -=1

                mStartTicks += PERIOD
            }

            return percentOfCurrentLoop
        }
        else return .5f
    }

    override fun scheduleSelf(what: Runnable, `when`: Long) {
        super.scheduleSelf(what, `when`)
    }

    override fun unscheduleSelf(what: Runnable) {
        super.unscheduleSelf(what)
    }

    override fun run() {
        invalidateSelf()
        // Rescheduling about every 16 ms keeps frames coming until stop unschedules this runnable.
        scheduleSelf(this, AnimationUtils.currentAnimationTimeMillis() + 16)
    }

    override fun isRunning(): Boolean {
        return mIsRunning
    }

    override fun start() {
        if(!isRunning) {
            mIsRunning = true
            mStartTicks = AnimationUtils.currentAnimationTimeMillis()
            run()
        }
    }

    override fun stop() {
        if(isRunning) {
            unscheduleSelf(this)
            mIsRunning = false
        }
    }

    override fun setAlpha(alpha: Int) {

    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    @SuppressLint("WrongConstant")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    companion object {
        private const val PERIOD : Long = 1500
    }
}
