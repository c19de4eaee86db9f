/*
 * Reads the sound and vibration on/off settings from the injected SharedStorage for the swing
 * model screen.
 */
package com.privaria.golfer.ui.swing_model

import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.utils.SharedStorage

class SwingModelViewModel(private val sharedStorage: SharedStorage) : BaseViewModel() {

    fun checkSoundIsEnabled(): Boolean {
        return sharedStorage.isSoundEnabled
    }

    fun checkVibrationIsEnabled(): Boolean {
        return sharedStorage.isVibrationEnabled
    }

}
