/*
 * Runs email sign-in and verification-email resends as coroutines on Dispatchers.IO. Each call
 * raises and lowers the inherited _showLoading flag around the repository call. Outcomes are
 * reported with postValue or as events the fragment observes. Login failures become a fixed
 * credentials error, and resend failures carry the repository's own message.
 */
package com.privaria.golfer.ui.signIn

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.privaria.golfer.R
import com.privaria.golfer.base.ResError
import com.privaria.golfer.base.StringError
import com.privaria.golfer.repository.AuthRepository
import com.privaria.golfer.ui.signUp.GoogleAuthViewModel
import com.privaria.golfer.utils.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SignInViewModel(private val authRepository: AuthRepository) : GoogleAuthViewModel(authRepository) {

    private val _signedIn = SingleLiveEvent<Unit>()
    val signedIn: LiveData<Unit> = _signedIn

    private val _signedInNotVerifiedEmail = SingleLiveEvent<Unit>()
    val signedInNotVerifiedEmail: LiveData<Unit> = _signedInNotVerifiedEmail

    private val _emailVerificationSent = SingleLiveEvent<Unit>()
    val emailVerificationSent: LiveData<Unit> = _emailVerificationSent

    fun signIn(email: String, password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            _showLoading.postValue(true)
            val response = authRepository.logInWithEmail(email, password)
            _showLoading.postValue(false)
            if (!response.isSuccessFul()) {
                // Every failed login maps to the same incorrect-credentials message, whatever the
                // cause.
                _errorMessage.postValue(ResError(R.string.error_incorrect_credentials))
            } else {
                // After a successful login the current user is expected to be non-null; `!!`
                // throws if it is null.
                if (authRepository.getCurrentUser()!!.isEmailVerified) {
                    _signedIn.call()
                } else {
                    // A new verification email is sent automatically before the dialog is
                    // signaled. This send does not post an error on failure, unlike resendEmail.
                    authRepository.sendEmailVerification()
                    _signedInNotVerifiedEmail.call()
                }
            }
        }
    }

    fun resendEmail() {
        viewModelScope.launch(Dispatchers.IO) {
            _showLoading.postValue(true)
            val response = authRepository.sendEmailVerification()
            _showLoading.postValue(false)
            if (response.isSuccessFul()) {
                _emailVerificationSent.call()
            } else {
                // The repository's error text is wrapped as a StringError rather than a string
                // resource.
                _errorMessage.postValue(StringError(response.error))
            }
        }
    }
}
