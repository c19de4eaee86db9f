/*
 * Handles auth action deep links on a background coroutine, carrying the one-time code through a
 * link check and then on to password reset, email verification or a signed-in check chosen by the
 * link's mode. A loading flag is raised before the link check and lowered on every exit path.
 * Results reach observers as single-shot events.
 */
package com.privaria.golfer.ui.activity.splash

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.base.StringError
import com.privaria.golfer.repository.AuthRepository
import com.privaria.golfer.utils.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashViewModel constructor(var authRepository: AuthRepository) : BaseViewModel() {

    val isSignedIn = SingleLiveEvent<Boolean>()

    private val _emailVerified = SingleLiveEvent<Boolean>()
    val emailVerified: LiveData<Boolean>
        get() = _emailVerified

    private val _resetPassword = SingleLiveEvent<String>()
    val resetPassword: LiveData<String>
        get() = _resetPassword

    private val _linkNotValid = SingleLiveEvent<String>()
    val linkNotValid: LiveData<String>
        get() = _linkNotValid

    /**
     * Posts isChanging rather than the outcome, so observers can tell plain verification (false)
     * from an email change (true). Any other failure shows the error and then falls back to the
     * signed-in check.
     */
    private suspend fun verifyEmail(oobCode: String, isChanging: Boolean) {
        val result = authRepository.verifyEmail(oobCode)
        // Invalid credentials still count as a verified email
        if (!result.isSuccessFul() && !result.isInvalidCreds()) {
            _errorMessage.postValue(StringError(result.error))
            checkOnAutoLogin()
        } else {
            _emailVerified.postValue(isChanging)
        }
    }

    private suspend fun isDeepLinkValid(oobCode: String) =
        authRepository.checkLink(oobCode).isSuccessFul()

    /**
     * Handles an auth action deep link according to its mode
     */
    fun handleDeepLink(mode: String, oobCode: String) {

        viewModelScope.launch(Dispatchers.IO) {
            _showLoading.postValue(true)

            // The early return skips the final loading reset, so loading is hidden here first.
            if (!isDeepLinkValid(oobCode)) {
                _showLoading.postValue(false)
                _linkNotValid.call()
                return@launch
            }

            // Unrecognised modes fall back to reporting whether a user is signed in.
            when (mode) {
                "resetPassword" -> _resetPassword.postValue(oobCode)
                "verifyEmail" -> verifyEmail(oobCode, false)
                "verifyAndChangeEmail" -> verifyEmail(oobCode, true)
                else -> {
                    checkOnAutoLogin()
                }
            }

            _showLoading.postValue(false)
        }
    }

    fun checkOnAutoLogin() {
        // Uses postValue because this can run on the IO coroutine as well as from callers.
        isSignedIn.postValue(authRepository.getCurrentUser() != null)
    }
}
