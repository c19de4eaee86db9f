/*
 * Exposes the sound and vibration settings read from SharedStorage, and hands clutch-mode swing
 * results with their session score to DataRepository to write.
 */
package com.privaria.golfer.ui.games

import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.utils.SharedStorage

class ClutchModeViewModel(
    val sharedStorage: SharedStorage,
    private val dataRepository: DataRepository
) : BaseViewModel() {

    fun checkSoundIsEnabled(): Boolean {
        return sharedStorage.isSoundEnabled
    }

    fun checkVibrationIsEnabled(): Boolean {
        return sharedStorage.isVibrationEnabled
    }

    /**
     * Passes the list and score through unchanged, so any storing is done by the repository.
     */
    fun writeClutchModeResultsToSession(
        swingResults: ArrayList<SwingResultModel>,
        sessionScore: Double
    ) {
        dataRepository.writeClutchModeResultsToSession(
            swingResults,
            sessionScore
        )
    }

}
