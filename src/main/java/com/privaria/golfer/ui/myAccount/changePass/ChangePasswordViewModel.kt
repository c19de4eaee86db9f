/*
 * Changes the password on the IO dispatcher and turns the repository result into one of three
 * outcomes: a one-shot success event, a request to start the base class's re-auth flow, or an
 * error message. Values are posted rather than set because the coroutine runs off the main thread.
 */
package com.privaria.golfer.ui.myAccount.changePass

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope

import com.privaria.golfer.base.StringError
import com.privaria.golfer.repository.AuthRepository
import com.privaria.golfer.ui.myAccount.reauth.ReAuthViewModel
import com.privaria.golfer.utils.SingleLiveEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChangePasswordViewModel(private val authRepository: AuthRepository) :
    ReAuthViewModel(authRepository) {

    private val _passwordChangedEvent = SingleLiveEvent<Unit>()
    val passwordChangedEvent: LiveData<Unit> = _passwordChangedEvent

    /**
     * @param password must be valid (must pass validations)
     * */
    fun changePassword(password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The loading flag covers only the repository call and is cleared before any outcome
            // is signalled.
            _showLoading.postValue(true)
            val changePasswordResult = authRepository.changePassword(password)
            _showLoading.postValue(false)

            // Success is checked first, then the need for re-auth. Any other result is reported as
            // its error string.
            when {
                changePasswordResult.isSuccessFul() -> {
                    _passwordChangedEvent.call()
                }

                changePasswordResult.isNeedReAuth() -> {
                    _requestReAuthFlow.call()
                }

                else -> {
                    _errorMessage.postValue(StringError(changePasswordResult.error))
                }
            }
        }
    }
}
