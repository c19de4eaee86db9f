/*
 * Sends email change requests through the auth repository on the IO dispatcher and reports each
 * outcome as a one-shot event. A resend is told apart from a first request by a flag, a
 * re-authentication need starts the reauth flow, and any other failure becomes an error message.
 */
package com.privaria.golfer.ui.myAccount.editEmail

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.privaria.golfer.base.StringError
import com.privaria.golfer.repository.AuthRepository
import com.privaria.golfer.ui.myAccount.reauth.ReAuthViewModel
import com.privaria.golfer.utils.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EditEmailViewModel(
    private val authRepository: AuthRepository
) : ReAuthViewModel(authRepository) {

    /**
     * Keeps the last requested address so resendEmail can repeat it. Calling resendEmail before
     * changeEmail throws, because this field is lateinit.
     */
    private lateinit var newEmail: String

    private val _requestedEmailChange = SingleLiveEvent<Unit>()
    val requestedEmailChange: LiveData<Unit> = _requestedEmailChange

    private val _emailVerificationSent = SingleLiveEvent<Unit>()
    val emailVerificationSent: LiveData<Unit> = _emailVerificationSent

    fun changeEmail(newEmail: String, isResened: Boolean = false) {
        this.newEmail = newEmail
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is used because this coroutine runs off the main thread.
            _showLoading.postValue(true)
            val result = authRepository.changeEmail(newEmail)
            _showLoading.postValue(false)
            if (result.isSuccessFul()) {
                // A successful resend fires emailVerificationSent, and a first request fires
                // requestedEmailChange.
                if (isResened) {
                    _emailVerificationSent.call()
                } else {
                    _requestedEmailChange.call()
                }
            } else if (result.isNeedReAuth()) {
                _requestReAuthFlow.call()
            } else {
                _errorMessage.postValue(StringError(result.error))
            }
        }
    }

    fun resendEmail() {
        changeEmail(newEmail, true)
    }
}
