/*
 * A two-button mode toggle inflated from mode_switch. A click on either radio button flips
 * isChecked, whichever button it was. That flip notifies every registered listener, then recolors
 * the buttons. When isChecked is true the advanced button is highlighted; otherwise the easy
 * button is.
 */
package com.privaria.golfer.utils.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.RadioButton
import androidx.core.content.ContextCompat
import com.privaria.golfer.R
import kotlin.properties.Delegates

class ModeSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var isCheckedListeners = ArrayList<() -> Unit>()

    /**
     * Fires on every assignment, even when the value is unchanged. Listeners get no arguments and
     * read isChecked themselves. Setting it from code notifies listeners but does not recolor the
     * buttons.
     */
    var isChecked: Boolean by Delegates.observable(false) { _, _, _ ->
        isCheckedListeners.forEach { it.invoke() }
    }

    init {
        inflate(context, R.layout.mode_switch, this)

        findViewById<RadioButton>(R.id.easyBtn).setOnClickListener {
            modeButtonPressed()
        }

        findViewById<RadioButton>(R.id.advancedBtn).setOnClickListener {
            modeButtonPressed()
        }
    }

    private fun modeButtonPressed() {
        // Listeners run here, before the new colors are applied.
        isChecked = !isChecked

        if (isChecked) {
            findViewById<RadioButton>(R.id.advancedBtn).setBackgroundColor(ContextCompat.getColor(context, R.color.colorTextYellow))
            findViewById<RadioButton>(R.id.easyBtn).setBackgroundColor(ContextCompat.getColor(context, R.color.backgroundColorGreyLight))
        } else {
            findViewById<RadioButton>(R.id.easyBtn).setBackgroundColor(ContextCompat.getColor(context, R.color.colorTextYellow))
            findViewById<RadioButton>(R.id.advancedBtn).setBackgroundColor(ContextCompat.getColor(context, R.color.backgroundColorGreyLight))
        }
    }
}
