/*
 * Exposes the training audio settings as nine read-write Boolean flags and one Int interval. Each
 * getter reads from the injected SharedStorage and each setter writes straight to it, so the view
 * model itself holds no copy of any setting. A value read right after a write is whatever
 * SharedStorage returns for that key.
 */
package com.privaria.golfer.ui.trainingAudioSettings

import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.utils.SharedStorage

class TrainingAudioSettingsViewModel(
    private val sharedStorage: SharedStorage
) : BaseViewModel() {

    var trainingAudioEnabled: Boolean
        get() = sharedStorage.isTrainingAudioEnabled
        set(isEnabled) { sharedStorage.isTrainingAudioEnabled = isEnabled }

    var tempoAudioEnabled: Boolean
        get() = sharedStorage.isTempoAudioEnabled
        set(isEnabled) { sharedStorage.isTempoAudioEnabled = isEnabled }

    var backswingAudioEnabled: Boolean
        get() = sharedStorage.isBackswingAudioEnabled
        set(isEnabled) { sharedStorage.isBackswingAudioEnabled = isEnabled }

    var downswingAudioEnabled: Boolean
        get() = sharedStorage.isDownswingAudioEnabled
        set(isEnabled) { sharedStorage.isDownswingAudioEnabled = isEnabled }

    var clubfaceAudioEnabled: Boolean
        get() = sharedStorage.isClubfaceAudioEnabled
        set(isEnabled) { sharedStorage.isClubfaceAudioEnabled = isEnabled }

    var clubPathAudioEnabled: Boolean
        get() = sharedStorage.isClubPathAudioEnabled
        set(isEnabled) { sharedStorage.isClubPathAudioEnabled = isEnabled }

    /**
     * The three "only" feedback flags are stored independently, and nothing here stops more than
     * one of them being enabled at once.
     */
    var onlyGoodFeedbackAudioEnabled: Boolean
        get() = sharedStorage.isOnlyGoodFeedbackAudioEnabled
        set(isEnabled) { sharedStorage.isOnlyGoodFeedbackAudioEnabled = isEnabled }

    var onlyBadFeedbackAudioEnabled: Boolean
        get() = sharedStorage.isOnlyBadFeedbackAudioEnabled
        set(isEnabled) { sharedStorage.isOnlyBadFeedbackAudioEnabled = isEnabled }

    var onlyTopFeedbackAudioEnabled: Boolean
        get() = sharedStorage.isOnlyTopFeedbackAudioEnabled
        set(isEnabled) { sharedStorage.isOnlyTopFeedbackAudioEnabled = isEnabled }

    /**
     * The setter stores the given Int as is, with no range check, so zero or negative values reach
     * SharedStorage unchanged.
     */
    var metronomeInterval: Int
        get() = sharedStorage.metronomeInterval
        set(seconds) { sharedStorage.metronomeInterval = seconds }
}
