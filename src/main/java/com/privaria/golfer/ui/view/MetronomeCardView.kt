/*
 * Plays a repeating three-note swing metronome while the card's switch is on and sound is enabled
 * in shared storage. Each measure plays one note at once and chains Handler callbacks for the next
 * two notes and the next measure, timed by the tempo values and the stored interval. The flags are
 * shared between the switch listener and those pending callbacks, which recheck them so switching
 * off stops the chain at its next step.
 */
package com.privaria.golfer.ui.view

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.FrameLayout
import com.privaria.golfer.R
import com.privaria.golfer.utils.SharedStorage
import com.google.android.material.switchmaterial.SwitchMaterial

class MetronomeCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var isMetronomeEnabled = false
    private var isMetronomeRunning = false
    /**
     * Set when the switch is turned off and cleared by the next pending callback or measure, so a
     * measure started while an older chain is still pending plays its first note without
     * scheduling a second chain.
     */
    private var hasMetronomeBeenToggled = false
    private var backswingTime = 0L
    private var downswingTime = 0L
    private var mp: MediaPlayer? = null
    private var metronomeDelayHandler: Handler? = null
    private var defaultMetronomeIntervalPeriod = 3

    var sharedStorage: SharedStorage? = null

    init {
        inflate(context, R.layout.view_card_metronome, this)
        setupSwitchListener()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops pending notes so no callback runs after the view leaves the window.
        metronomeDelayHandler?.removeCallbacksAndMessages(null)
    }

    private fun setupSwitchListener() {
        val listener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            isMetronomeEnabled = isChecked
            if (isMetronomeEnabled) {
                startMetronome()
            } else {
                hasMetronomeBeenToggled = true
                endMetronome()
            }
        }
        findViewById<SwitchMaterial>(R.id.metronomeSwitch).setOnCheckedChangeListener(listener)
    }

    /**
     * Seconds become whole milliseconds, so 0.75 and 0.25 give 750 and 250.
     */
    fun setMetronomeTempoValues(idealBackswingTime: Double, idealDownswingTime: Double) {
        backswingTime = (idealBackswingTime * 1000).toLong()
        downswingTime = (idealDownswingTime * 1000).toLong()
    }

    private fun startMetronome() {
        // A null sharedStorage means silence, and the running flag keeps measures from
        // overlapping.
        if (sharedStorage?.isSoundEnabled == true && !isMetronomeRunning)
            playSwingMeasure()
    }

    private fun playSwingMeasure() {
        isMetronomeRunning = true
        val intervalTime = checkMetronomeInterval()

        playFileNamed("note_e")
        if (isMetronomeEnabled && !hasMetronomeBeenToggled) {
            metronomeDelayHandler = Handler()
            // With 750 and 250 ms tempo values and a 3 s interval, notes sound at 0, 750 and 1000
            // ms and the next measure begins at 4000 ms.
            metronomeDelayHandler!!.postDelayed({
                if (isMetronomeEnabled) playFileNamed("note_a")
                else hasMetronomeBeenToggled = false
                if (isMetronomeEnabled && !hasMetronomeBeenToggled) {
                    metronomeDelayHandler?.postDelayed({
                        if (isMetronomeEnabled) playFileNamed("note_c")
                        else hasMetronomeBeenToggled = false
                        if (isMetronomeEnabled && !hasMetronomeBeenToggled) {
                            metronomeDelayHandler?.postDelayed({
                                if (isMetronomeEnabled) {
                                    isMetronomeRunning = false
                                    startMetronome()
                                } else hasMetronomeBeenToggled = false

                            }, intervalTime)
                        }
                    }, downswingTime)
                }
            }, backswingTime)
        }
        hasMetronomeBeenToggled = false
    }

    private fun endMetronome() {
        isMetronomeRunning = false
    }

    private fun playFileNamed(fileName: String) {
        val res = context.resources.getIdentifier(fileName, "raw", context.packageName)
        mp = MediaPlayer.create(context, res)
        mp?.setOnCompletionListener { it.release() }
        mp?.start()
    }

    private fun checkMetronomeInterval(): Long{
        // A missing storage, a missing value or a stored 0 all fall back to 3 seconds.
        val metronomeIntervalPeriod = sharedStorage?.metronomeInterval?.takeUnless { it == 0 } ?: defaultMetronomeIntervalPeriod
        return metronomeIntervalPeriod.toLong() * 1000
    }
}
