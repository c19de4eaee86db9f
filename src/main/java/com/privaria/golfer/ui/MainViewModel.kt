/*
 * Holds settings and account state for the main screen. On creation it loads remote config values
 * into the global Constants fields on an IO coroutine, resolves the swing validator flag, and
 * reads the auto-lock preference from SharedStorage. loadCurrentUser checks the current account's
 * sign-in methods: invalid credentials sign the user out quietly, other failures mark the profile
 * unsynced, and success stores a UserUiModel. Privacy and validator flags come from DataRepository
 * and are exposed as LiveData, while sound, vibration and auto-lock go straight to SharedStorage.
 */
package com.privaria.golfer.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.privaria.golfer.Shared
import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.repository.AuthRepository
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.repository.RemoteConfig
import com.privaria.golfer.ui.myAccount.UserUiModel
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.SharedStorage
import com.privaria.golfer.utils.SingleLiveEvent
import com.privaria.golfer.utils.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainViewModel(
    private val authRepository: AuthRepository,
    private val dataRepository: DataRepository,
    private val sharedStorage: SharedStorage,
    private val remoteConfig: RemoteConfig
) : BaseViewModel() {

    private val _signedOut = SingleLiveEvent<Unit>()
    val signedOut: LiveData<Unit> get() = _signedOut
    private val _googleSignedOut = SingleLiveEvent<Unit>()
    val googleSignedOut: LiveData<Unit> get() = _googleSignedOut
    private val _privacyOptValue = MutableLiveData<Boolean>()
    val privacyOptValue: LiveData<Boolean> get() = _privacyOptValue

    private val _swingValidatorEnabled = MutableLiveData<Boolean>()
    val swingValidatorEnabled: LiveData<Boolean> get() = _swingValidatorEnabled
    /**
     * Keeps its initial value until applyRemoteConfigConstants returns; nothing notifies observers
     * when it changes.
     */
    var supportEmail: String = ""
    var disableAutoLock = false

    init {
        // Nothing waits for this coroutine, so Constants and supportEmail can still be read with
        // their earlier values while it runs.
        viewModelScope.launch(Dispatchers.IO) { applyRemoteConfigConstants() }

        // Check validator settings value on each initiation
        checkSwingValidatorEnabledValue()

        disableAutoLock = sharedStorage.disableAutoLock
    }


    /**
     * initConfig is awaited before any getter is read, so every copy below happens after it
     * returns.
     */
    private suspend fun applyRemoteConfigConstants() {
        remoteConfig.initConfig()

        Constants.requiredSwingCount = remoteConfig.requiredSwingCount

        Constants.goodClubpathFeedback = remoteConfig.goodClubpathFeedback
        Constants.swingInToOutFeedback = remoteConfig.swingInToOutFeedback
        Constants.swingOutToInFeedback = remoteConfig.swingOutToInFeedback
        Constants.goodClubfaceFeedback = remoteConfig.goodClubfaceFeedback
        Constants.closedClubfaceFeedback = remoteConfig.closedClubfaceFeedback
        Constants.openClubfaceFeedback = remoteConfig.openFeedback
        Constants.goodTempoFeedback = remoteConfig.goodTempoFeedback
        Constants.badTempoFeedback = remoteConfig.badTempoFeedback
        Constants.goodDownswingFeedback = remoteConfig.goodDownswingFeedback
        Constants.goodBackswingFeedback = remoteConfig.goodBackswingFeedback
        Constants.slowBackswingTempoFeedback = remoteConfig.slowBackswingTempoFeedback
        Constants.fastBackswingTempoFeedback = remoteConfig.fastBackswingTempoFeedback
        Constants.slowDownswingTempoFeedback = remoteConfig.slowDownswingTempoFeedback
        Constants.fastDownswingTempoFeedback = remoteConfig.fastDownswingTempoFeedback

        Constants.fastTempo = remoteConfig.fastTempo
        Constants.goodTempo = remoteConfig.goodTempo
        Constants.slowTempo = remoteConfig.slowTempo

        Constants.swingValidatorName = remoteConfig.swingValidatorName

        Constants.numberOfSessionsToDisplay = remoteConfig.sessionListCount
        Constants.requiredSwingsForStats = remoteConfig.requiredSwingsForStats

        Constants.firmwareVersion = remoteConfig.firmwareVersion

        Constants.twentyPercentMessages = getRemoteListString(RemoteConfig.Values.TWENTY_PERCENT_MESSAGES) as ArrayList<String>
        Constants.fortyPercentMessages = getRemoteListString(RemoteConfig.Values.FORTY_PERCENT_MESSAGES) as ArrayList<String>
        Constants.sixtyPercentMessages = getRemoteListString(RemoteConfig.Values.SIXTY_PERCENT_MESSAGES) as ArrayList<String>
        Constants.eightyPercentMessages  = getRemoteListString(RemoteConfig.Values.EIGHTY_PERCENT_MESSAGES) as ArrayList<String>
        Constants.hundredPercentMessages  = getRemoteListString(RemoteConfig.Values.HUNDRED_PERCENT_MESSAGES) as ArrayList<String>

        Constants.calibrationGuideLink = remoteConfig.calibrationGuideLink

        supportEmail = remoteConfig.supportEmail
    }

    /**
     * Passes ":" as the delimiter that getListStrings uses to split the stored value into list
     * items.
     */
    private fun getRemoteListString(value: RemoteConfig.Values): List<String> {
        return remoteConfig.getListStrings(value, ":")
    }

    // Check the user's status to see whether they were synced or not
    fun loadCurrentUser() {
        viewModelScope.launch(Dispatchers.IO) {
            // first check if user was deleted from Firebase Authentication
            val currentUserRes = authRepository.loadUserSignInMethods()
            // signOut(false) clears local state and emits googleSignedOut but not signedOut, so
            // observers of signedOut see nothing on this path.
            if (currentUserRes.isInvalidCreds()) {
                signOut(false)
                return@launch
            }

            // Any other failure keeps the stored profile but flags it as unsynced, and the rest of
            // the refresh is skipped.
            if (!currentUserRes.isSuccessFul()) {
                sharedStorage.isUserSynced = false
                return@launch
            }

            val debugStatusResult = dataRepository.getUserDebugStatus()
            // A failed call or null data both give false, so the debug lookup never stops the
            // profile from being saved.
            val debugStatus =
                if (debugStatusResult.isSuccessFul()) debugStatusResult.data ?: false else false

            val currentUser = authRepository.getCurrentUser()
            val email = currentUser?.email ?: ""

            val userProfile =
                UserUiModel(
                    email,
                    Utils.mapProviders(currentUserRes.data),
                    debugStatus
                )
            sharedStorage.userProfile = userProfile
            // Set only after userProfile is written, so the synced flag is raised once the new
            // profile is already stored.
            sharedStorage.isUserSynced = true
        }
    }

    /**
     * Clears auth, then storage, then Shared state. googleSignedOut fires on every call and
     * signedOut only when forceLogout is true; this class only calls it with false.
     */
    private fun signOut(forceLogout: Boolean) {
        authRepository.signOut()
        sharedStorage.signOut()
        _googleSignedOut.call()
        Shared.signOut()

        if (forceLogout)
            _signedOut.call()
    }

    fun checkPrivacyOptOutValue() {
        viewModelScope.launch {
            val res = dataRepository.getPrivacyOptStatus()
            // A failed call or null data is treated as not opted out.
            val status = if (res.isSuccessFul()) res.data ?: false else false
            _privacyOptValue.value = status
        }
    }

    fun onPrivacyOptChanged(checked: Boolean) {
        viewModelScope.launch {
            _showLoading.postValue(true)
            val res = dataRepository.changePrivacyOptStatus(checked)
            // On failure the LiveData gets the opposite of the requested value, so a toggle to
            // true that fails is set back to false.
            _privacyOptValue.value = if (res.isSuccessFul()) checked else !checked
            _showLoading.postValue(false)
        }
    }

    /**
     * Updates the field and storage together so both hold the same value.
     */
    fun changeAutoLockState(checked: Boolean) {
        disableAutoLock = checked

        sharedStorage.disableAutoLock = checked
    }

    /**
     * Has no backing field, so every read and write goes to SharedStorage.
     */
    var soundEnabled
        get() = sharedStorage.isSoundEnabled
        set(soundIsEnabled) {
            sharedStorage.isSoundEnabled = soundIsEnabled
        }


    var vibrationEnabled
        get() = sharedStorage.isVibrationEnabled
        set(vibrationIsEnabled) {
            sharedStorage.isVibrationEnabled = vibrationIsEnabled
        }

    private fun checkSwingValidatorEnabledValue() {
        viewModelScope.launch {
            val res = dataRepository.getIsValidatorDisabled()
            // The server value is inverted when it is present. A failed call or null data falls
            // back to the locally stored flag. For example, disabled=true gives false, and a
            // network failure gives sharedStorage.isValidatorEnabled.
            val status = if (res.isSuccessFul()) {
                val disabled = res.data
                if (disabled != null) {
                    // the server reports whether the validator is disabled, so invert it
                     !disabled
                } else {
                    sharedStorage.isValidatorEnabled
                }
            } else {
                sharedStorage.isValidatorEnabled
            }

            // The resolved value is not written back to sharedStorage, so storage keeps only
            // values set through onSwingValidatorEnabledChanged.
            _swingValidatorEnabled.value = status
        }
    }

    fun onSwingValidatorEnabledChanged(checked: Boolean) {
        // postValue applies later on the main thread, while storage is written at once, so for a
        // moment storage can be ahead of the LiveData.
        _swingValidatorEnabled.postValue(checked)
        sharedStorage.isValidatorEnabled = checked
    }
}
