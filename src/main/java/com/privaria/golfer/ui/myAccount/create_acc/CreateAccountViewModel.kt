/*
 * Links a password to the current account through AuthRepository on a background coroutine, with a
 * loading flag raised around the call. The outcome is reported as one of three signals:
 * passwordLinkage on success, needAuthAction when the repository needs re-authentication, or an
 * error message otherwise.
 */
package com.privaria.golfer.ui.myAccount.create_acc

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.privaria.golfer.base.StringError
import com.privaria.golfer.repository.AuthRepository
import com.privaria.golfer.ui.signUp.GoogleAuthViewModel
import com.privaria.golfer.utils.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CreateAccountViewModel(private val authRepository: AuthRepository) :
    GoogleAuthViewModel(authRepository) {

    private val _passwordLinkage = SingleLiveEvent<Boolean>()
    val passwordLinkage: LiveData<Boolean> = _passwordLinkage

    private val _needAuthAction = SingleLiveEvent<Unit>()
    val needAuthAction: LiveData<Unit> = _needAuthAction

    fun linkPassword(password: String) {
        // Runs on Dispatchers.IO, off the main thread, so LiveData is updated with postValue
        // rather than setValue.
        viewModelScope.launch(Dispatchers.IO) {
            _showLoading.postValue(true)
            val result = authRepository.linkWithPassword(password)
            // Loading is cleared before branching, so it ends for success, re-auth and error
            // alike.
            _showLoading.postValue(false)
            // Success is checked before re-auth; any other result becomes a StringError built from
            // result.error.
            when {
                result.isSuccessFul() -> _passwordLinkage.postValue(true)

                result.isNeedReAuth() -> _needAuthAction.call()
                else -> _errorMessage.postValue(StringError(result.error))
            }
        }
    }
}
