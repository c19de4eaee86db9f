/*
 * Exposes the stored sound and vibration settings as two checks, each reading SharedStorage anew
 * on every call.
 */
package com.privaria.golfer.ui.swing_training

import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.utils.SharedStorage

class SwingTrainingViewModel(val sharedStorage: SharedStorage) : BaseViewModel()  {

    fun checkSoundIsEnabled(): Boolean {
        return sharedStorage.isSoundEnabled
    }

    fun checkVibrationIsEnabled(): Boolean {
        return sharedStorage.isVibrationEnabled
    }
}
