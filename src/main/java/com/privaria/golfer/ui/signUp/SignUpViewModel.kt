/*
 * Runs sign-up and verification-email requests on the IO dispatcher and reports back through
 * LiveData. It turns the loading flag on and off around each repository call, posts failures as
 * StringError, and signals success through one-shot events.
 */
package com.privaria.golfer.ui.signUp

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.privaria.golfer.base.StringError
import com.privaria.golfer.repository.AuthRepository
import com.privaria.golfer.utils.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SignUpViewModel(private val authRepository: AuthRepository) :
    GoogleAuthViewModel(authRepository) {

    /**
     * Private mutable SingleLiveEvent, exposed read-only so only this view model can fire it.
     */
    private val _userSignedUp = SingleLiveEvent<Unit>()
    val userSignedUp: LiveData<Unit> = _userSignedUp

    private val _emailVerificationSent = SingleLiveEvent<Unit>()
    val emailVerificationSent: LiveData<Unit> = _emailVerificationSent

    fun signUp(email: String, password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Values are posted because this coroutine runs off the main thread.
            _showLoading.postValue(true)
            val result = authRepository.signUp(email, password)
            _showLoading.postValue(false)
            if (!result.isSuccessFul()) {
                _errorMessage.postValue(StringError(result.error))
            } else {
                // userSignedUp fires after the verification send returns, whatever its result. The
                // dialog this triggers offers resendEmail.
                authRepository.sendEmailVerification()
                _userSignedUp.call()
            }
        }
    }

    fun resendEmail() {
        viewModelScope.launch(Dispatchers.IO) {
            _showLoading.postValue(true)
            val result = authRepository.sendEmailVerification()
            _showLoading.postValue(false)
            // emailVerificationSent fires only on a successful send; a failure posts its error
            // instead.
            if (result.isSuccessFul()) {
                _emailVerificationSent.call()
            } else {
                _errorMessage.postValue(StringError(result.error))
            }
        }
    }
}
