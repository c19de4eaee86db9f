/*
 * Shows OTA progress by animating the width of a spacer, and replaces the progress bar's
 * indeterminate drawable with an animated gradient. setSpacerInitialWidth must be called once the
 * spacer has been measured; until then animateToProgress does nothing.
 */
package com.privaria.golfer.ui.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Space
import com.privaria.golfer.R

class OTAProgressCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var spacerInitialWidth: Int? = null

    init {
        inflate(context, R.layout.view_card_ota_progress, this)
            .findViewById<ProgressBar>(R.id.otaProgressBar).indeterminateDrawable = ProgressDrawable()
    }

    fun animateToProgress(progress: Int) {
        if (progress < 0 || progress > 100) return

        // Progress below 20 is shown as 20
        val minShownProgress = 20
        val shownProgress = if (progress < minShownProgress) minShownProgress else progress
        val spaceWidth = spacerInitialWidth
        spaceWidth?.let {
            // The spacer keeps the unfilled share of its first width: with 400 px and progress 10,
            // shown as 20, it animates to 320 px, and progress 100 gives 0.
            val newSpaceWidth = (spaceWidth * (((100 - shownProgress) / 100.0))).toInt()
            // Over 500 ms, each update writes the animated width back through layoutParams,
            // starting from the spacer's current measured width.
            val spacerAnimator: ValueAnimator = ValueAnimator.ofInt(findViewById<Space>(R.id.spacer).measuredWidth, newSpaceWidth).apply {

                duration = 500
                addUpdateListener {
                    val animatedValue: Int = animatedValue as Int
                    val layoutParams = findViewById<Space>(R.id.spacer).layoutParams
                    layoutParams.width = animatedValue
                    findViewById<Space>(R.id.spacer).layoutParams = layoutParams
                }
            }

            spacerAnimator.start()
        }
    }

    fun setSpacerInitialWidth() {
        // Only the first measurement is kept, so later calls made after the spacer has shrunk
        // leave the reference width unchanged.
        if (spacerInitialWidth == null) {
            spacerInitialWidth = findViewById<Space>(R.id.spacer).measuredWidth
        }
    }
}
