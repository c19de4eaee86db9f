/*
 * Confirms a password reset through the repository off the main thread and reports the outcome
 * either as a passwordChanged event or as an error message. The loading flag is raised before the
 * repository call and lowered after it, whatever the result.
 */
package com.privaria.golfer.ui.resetPassword

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.base.StringError
import com.privaria.golfer.repository.AuthRepository
import com.privaria.golfer.utils.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ResetPasswordViewModel(
    private val authRepository: AuthRepository,
    private val oobCode: String
) : BaseViewModel() {

    private val _passwordChanged = SingleLiveEvent<Unit>()
    val passwordChanged: LiveData<Unit> = _passwordChanged

    fun changePassword(newPassword: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is used because this coroutine runs on the IO dispatcher, not the main
            // thread.
            _showLoading.postValue(true)
            val result = authRepository.confirmPasswordReset(newPassword, oobCode)
            _showLoading.postValue(false)
            if (result.isSuccessFul()) {
                _passwordChanged.call()
            } else {
                // The repository's error is wrapped as a StringError for the shared error stream.
                _errorMessage.postValue(StringError(result.error))
            }
        }
    }

}
