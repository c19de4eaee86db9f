/*
 * Extends the Google auth view model with password re-authentication for the signed-in user. It
 * exposes three events to the fragment: a request to start re-authentication, completion and an
 * error. The password check signs in again with the current user's email and reports the outcome
 * through those events.
 */
package com.privaria.golfer.ui.myAccount.reauth

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.privaria.golfer.R
import com.privaria.golfer.base.ResError
import com.privaria.golfer.repository.AuthRepository
import com.privaria.golfer.ui.signUp.GoogleAuthViewModel
import com.privaria.golfer.utils.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class ReAuthViewModel(private val authRepository: AuthRepository): GoogleAuthViewModel(authRepository) {
    /**
     * Protected so that subclasses can ask the fragment to start the re-authentication flow.
     */
    protected val _requestReAuthFlow = SingleLiveEvent<Unit>()
    val requestAuthFlow: LiveData<Unit> = _requestReAuthFlow

    private val _reAuthCompleted: SingleLiveEvent<Unit> = SingleLiveEvent()
    val reAuthCompleted: LiveData<Unit> = _reAuthCompleted

    private val _reAuthError: SingleLiveEvent<ResError> = SingleLiveEvent()
    val reAuthError: LiveData<ResError> = _reAuthError

    fun loginWithEmail(password: String){
        // With no current user or no email, this returns without posting any event, so the dialog
        // gets no response.
        val email = authRepository.getCurrentUser()?.email ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is needed because this block runs on the IO dispatcher rather than the
            // main thread.
            _showLoading.postValue(true)
            val response = authRepository.logInWithEmail(email, password)
            _showLoading.postValue(false)
            when {
                response.isSuccessFul() ->{
                    _reAuthCompleted.call()
                }
                else -> {
                    // Every unsuccessful response is reported as an incorrect password, whatever
                    // the cause.
                    _reAuthError.postValue(ResError(R.string.error_incorrect_password_to_current_pass))
                }
            }
        }
    }
}
