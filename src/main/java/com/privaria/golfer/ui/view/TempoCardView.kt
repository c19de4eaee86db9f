/*
 * A card that shows three swing timings (tempo ratio, backswing and downswing), each as a title
 * text plus a CircleProgress ring. The init block inflates the layout, writes the default titles
 * and zeroes all three rings. setIdealTempoValues fills the ideal hint under one section.
 * updateLastTempo replaces that section's title with a feedback string from Constants, toggles the
 * ring's accent colour and sets its value and progress. The three getters read back whatever title
 * text is currently shown.
 */
package com.privaria.golfer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.privaria.golfer.R
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.FeedbackConstants.TempoResult
import com.privaria.golfer.utils.FeedbackConstants.TempoType
import java.util.Locale

class TempoCardView : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Runs for every constructor, so the child views exist before any setter below looks them up.
     */
    init {
        inflate(context, R.layout.view_card_tempo, this)

        findViewById<AppCompatTextView>(R.id.tvTempoResultTitle).text = context.getString(R.string.tempo_title)
        findViewById<AppCompatTextView>(R.id.tvDownswingResultTitle).text = context.getString(R.string.downswing_title)
        findViewById<AppCompatTextView>(R.id.tvBackswingResultTitle).text = context.getString(R.string.backswing_title)

        findViewById<CircleProgress>(R.id.circleProgressTempo).progress = 0.0
        findViewById<CircleProgress>(R.id.circleProgressBackswing).progress = 0.0
        findViewById<CircleProgress>(R.id.circleProgressDownswing).progress = 0.0
    }

    /**
     * Only the hint of the given type is touched, and the ratio uses its own format string;
     * Locale.US keeps the decimal separator a dot whatever the device locale.
     */
    fun setIdealTempoValues(type: TempoType, idealTime: Double) {
        when (type) {
            TempoType.DOWNSWING -> {
                findViewById<AppCompatTextView>(R.id.tvDownswingIdealHint).text =
                        String.format(Locale.US, context.getString(R.string.your_ideal_format), idealTime)
            }
            TempoType.BACKSWING -> {
                findViewById<AppCompatTextView>(R.id.tvBackswingIdealHint).text =
                        String.format(Locale.US, context.getString(R.string.your_ideal_format), idealTime)
            }
            TempoType.RATIO -> {
                findViewById<AppCompatTextView>(R.id.tvTempoIdealHint).text =
                        String.format(Locale.US, context.getString(R.string.your_ideal_tempo_format), idealTime)
            }
        }
    }

    /**
     * Each branch updates one section only. A null tempoResult leaves that section's title and
     * ring colour unchanged but still updates its value and progress. For RATIO, anything other
     * than true, including null, takes the bad-tempo path.
     */
    fun updateLastTempo(
            type: TempoType,
            idealTime: Double,
            lastSwingTime: Double,
            tempoResult: TempoResult?,
            isGoodRatio: Boolean?
    ) {
        when (type) {
            TempoType.DOWNSWING -> {
                // Each result swaps the title for a Constants feedback string; GOOD clears the
                // accent ring colour, while SLOW and FAST set it.
                when (tempoResult) {
                    TempoResult.SLOW -> {
                        findViewById<AppCompatTextView>(R.id.tvDownswingResultTitle).text =
                                Constants.fastDownswingTempoFeedback
                        findViewById<CircleProgress>(R.id.circleProgressDownswing).setAccentRingColor(true)
                    }
                    TempoResult.GOOD -> {
                        findViewById<AppCompatTextView>(R.id.tvDownswingResultTitle).text =
                                Constants.goodDownswingFeedback
                        findViewById<CircleProgress>(R.id.circleProgressDownswing).setAccentRingColor(false)
                    }
                    TempoResult.FAST -> {
                        findViewById<AppCompatTextView>(R.id.tvDownswingResultTitle).text =
                                Constants.slowDownswingTempoFeedback
                        findViewById<CircleProgress>(R.id.circleProgressDownswing).setAccentRingColor(true)
                    }
                    else -> {}
                }
                // The second argument is true for downswing and backswing and false for the ratio.
                // Progress is the fraction of the ideal: 0.9 against an ideal of 1.2 gives 0.75.
                // Because this is Double division, an idealTime of 0 yields Infinity or NaN
                // instead of throwing.
                findViewById<CircleProgress>(R.id.circleProgressDownswing).setTextValue(lastSwingTime, true)
                findViewById<CircleProgress>(R.id.circleProgressDownswing).progress = lastSwingTime / idealTime
            }
            TempoType.BACKSWING -> {
                // Mirrors the downswing branch, using the backswing views and Constants strings.
                when (tempoResult) {
                    TempoResult.SLOW -> {
                        findViewById<AppCompatTextView>(R.id.tvBackswingResultTitle).text =
                                Constants.fastBackswingTempoFeedback
                        findViewById<CircleProgress>(R.id.circleProgressBackswing).setAccentRingColor(true)
                    }
                    TempoResult.GOOD -> {
                        findViewById<AppCompatTextView>(R.id.tvBackswingResultTitle).text =
                                Constants.goodBackswingFeedback
                        findViewById<CircleProgress>(R.id.circleProgressBackswing).setAccentRingColor(false)
                    }
                    TempoResult.FAST -> {
                        findViewById<AppCompatTextView>(R.id.tvBackswingResultTitle).text =
                                Constants.slowBackswingTempoFeedback
                        findViewById<CircleProgress>(R.id.circleProgressBackswing).setAccentRingColor(true)
                    }
                    else -> {}
                }
                findViewById<CircleProgress>(R.id.circleProgressBackswing).setTextValue(lastSwingTime, true)
                findViewById<CircleProgress>(R.id.circleProgressBackswing).progress = lastSwingTime / idealTime
            }
            TempoType.RATIO -> {
                if (isGoodRatio == true) {
                    findViewById<AppCompatTextView>(R.id.tvTempoResultTitle).text =
                            Constants.goodTempoFeedback
                    findViewById<CircleProgress>(R.id.circleProgressTempo).setAccentRingColor(false)
                } else {
                    findViewById<AppCompatTextView>(R.id.tvTempoResultTitle).text =
                            Constants.badTempoFeedback
                    findViewById<CircleProgress>(R.id.circleProgressTempo).setAccentRingColor(true)
                }
                findViewById<CircleProgress>(R.id.circleProgressTempo).setTextValue(lastSwingTime, false)
                findViewById<CircleProgress>(R.id.circleProgressTempo).progress = lastSwingTime / idealTime
            }
        }
    }

    /**
     * These return the title text, so before any updateLastTempo call they give the default titles
     * set in init rather than feedback.
     */
    fun getTempoResult() = findViewById<AppCompatTextView>(R.id.tvTempoResultTitle).text.toString()

    fun getBackswingResult() = findViewById<AppCompatTextView>(R.id.tvBackswingResultTitle).text.toString()

    fun getDownswingResult() = findViewById<AppCompatTextView>(R.id.tvDownswingResultTitle).text.toString()
}
