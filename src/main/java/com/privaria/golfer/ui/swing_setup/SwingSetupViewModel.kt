/*
 * Builds a new swing training model from the user's setup choices, saves it through the data
 * repository, and exposes remote-config lists for picking clubs and ball flights. createSwingModel
 * turns blank optional goals into "na", fills both a stored ModelsModel and a TrainingUiModel for
 * the UI with the same values, then saves on the main dispatcher while toggling the loading flag.
 * The outcome arrives through onModelCreatedEvent: the training model when the save succeeds, null
 * when it fails. The list properties are not cached and query remote config on each read.
 */
package com.privaria.golfer.ui.swing_setup

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.base.Result
import com.privaria.golfer.data.models.TrainingUiModel
import com.privaria.golfer.data.models.firebase.ModelsModel
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.repository.RemoteConfig
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.SharedStorage
import com.privaria.golfer.utils.SingleLiveEvent
import com.google.firebase.Timestamp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SwingSetupViewModel(
    var sharedStorage: SharedStorage,
    var dataRepository: DataRepository,
    var remoteConfig: RemoteConfig
) : BaseViewModel() {


    /**
     * Posted once per save attempt, carrying null when the repository reports failure, so
     * observers must handle both cases.
     */
    val onModelCreatedEvent: SingleLiveEvent<TrainingUiModel?> = SingleLiveEvent()


    /**
     * The getter runs on every access, so each read asks remote config again.
     */
    val hybridList: List<String>
        get() = getRemoteListString(RemoteConfig.Values.HYBRID_LIST)

    val wedgeList: List<String>
        get() = getRemoteListString(RemoteConfig.Values.WEDGE_LIST)

    val ironList: List<String>
        get() = getRemoteListString(RemoteConfig.Values.IRON_LIST)

    val woodList: List<String>
        get() = getRemoteListString(RemoteConfig.Values.WOOD_LIST)

    val ballFlights: List<String>
        get() = getRemoteListString(RemoteConfig.Values.BALL_FLIGHT)

    val ballFlightModifiers: List<String>
        get() = getRemoteListString(RemoteConfig.Values.BALL_FLIGHT_MODIFIERS)





    /**
     * Asks remote config for the value as a list of strings, passing a comma as the separator.
     */
    private fun getRemoteListString(value: RemoteConfig.Values): List<String> {
        return remoteConfig.getListStrings(value,",")
    }


    fun createSwingModel(
        selectedSwingName: String, selectedClub: String, isEasyMode: Boolean, isAdvancedMode: Boolean,
        selectedLandingZone: String?, selectedBallFlight: String?, selectedModifier: String?,
        handedness: String
    ) {

        // Null, empty or whitespace-only selections all become "na", so both models always get a
        // non-blank goal; for example "  " is stored as "na".
        val landingZoneResolved = if (selectedLandingZone.isNullOrBlank()) {
            "na"
        } else {
            selectedLandingZone
        }
        val ballFlightResolved = if (selectedBallFlight.isNullOrBlank()) {
            "na"
        } else {
            selectedBallFlight
        }
        val modifierResolved = if (selectedModifier.isNullOrBlank()) {
            "na"
        } else {
            selectedModifier
        }

        val model = ModelsModel()
        model.name = selectedSwingName
        model.club = selectedClub
        model.isEasyMode = isEasyMode
        model.isAdvancedMode = isAdvancedMode
        model.landingZone = landingZoneResolved
        model.flight = ballFlightResolved
        model.flightModifier = modifierResolved
        val timestamp = Timestamp.now()
        model.timestamp = timestamp
        model.handedness = handedness

        // The swing count starts at 0. Only the exact string "left" maps to LEFT, so any other
        // value, including "Left", becomes RIGHT.
        val trainModel = TrainingUiModel(
            trainingName = selectedSwingName,
            isEasyMode = isEasyMode,
            goalLandingZone = landingZoneResolved,
            goalFlight = ballFlightResolved,
            goalModifier = modifierResolved,
            isAdvancedMode = isAdvancedMode,
            goalSwingCount = 0,
            selectedClub = selectedClub
        ).apply { this.handedness = if (handedness == "left") Constants.Handedness.LEFT else Constants.Handedness.RIGHT }

        // Running on the main dispatcher lets _showLoading be set through value directly, while
        // the repository call suspends.
        viewModelScope.launch(Dispatchers.Main) {
            _showLoading.value = true
            val result: Result<Boolean> = dataRepository.createSwingModel(model)
            onModelCreatedEvent.postValue(
                if (result.isSuccessFul()) {
                    trainModel
                } else {
                    Log.e("SwingSetupVMError", "Failed to create a model")
                    null
                }
            )
            _showLoading.value = false
        }
    }

    /**
     * Returns the swing set names kept in shared storage.
     */
    fun existedNameSet():Set<String>{
        return sharedStorage.swingSetNames
    }

}
