/*
 * Sends a password reset request on the IO dispatcher and reports back through LiveData. A loading
 * flag wraps the repository call, then success fires the passwordReset event, while any other
 * response posts an invalid_user error for the screen to display.
 */
package com.privaria.golfer.ui.forgotPassword

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.base.ResError
import com.privaria.golfer.repository.AuthRepository
import com.privaria.golfer.utils.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ForgotPasswordViewModel(private val authRepository: AuthRepository) : BaseViewModel() {

    private val _passwordReset = SingleLiveEvent<Unit>()
    val passwordReset: LiveData<Unit> = _passwordReset

    fun resetPassword(email: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is used because this coroutine runs off the main thread.
            _showLoading.postValue(true)
            val response = authRepository.resetPassword(email)
            _showLoading.postValue(false)

            if (response.isSuccessFul()) {
                _passwordReset.call()
            } else {
                _errorMessage.postValue(ResError(R.string.invalid_user))
            }
        }
    }
}
