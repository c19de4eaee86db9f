/*
 * Backs an account screen by exposing the username, the signed-in user's profile and a one-shot
 * sign-out event as LiveData. The profile is read from sharedStorage when it is marked synced.
 * Otherwise it is rebuilt from authRepository on the IO dispatcher and written back to
 * sharedStorage. Loading, toast and error state go through fields inherited from ReAuthViewModel.
 * Sign-out calls signOut on authRepository, sharedStorage and Shared, in that order, before firing
 * signedOut.
 */
package com.privaria.golfer.ui.myAccount

import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.privaria.golfer.R
import com.privaria.golfer.Shared
import com.privaria.golfer.base.StringError
import com.privaria.golfer.repository.AuthRepository
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.ui.myAccount.reauth.ReAuthViewModel
import com.privaria.golfer.utils.SharedStorage
import com.privaria.golfer.utils.SingleLiveEvent
import com.privaria.golfer.utils.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyAccountViewModel(
    private val authRepository: AuthRepository,
    private val sharedStorage: SharedStorage,
    private val dataRepository: DataRepository
) : ReAuthViewModel(authRepository) {

    private val _signedOut = SingleLiveEvent<Unit>()
    val signedOut: LiveData<Unit> = _signedOut

    private val _user = MutableLiveData<UserUiModel>()
    val user: LiveData<UserUiModel> = _user

    private val _username = MutableLiveData<String>()
    val username: LiveData<String> = _username

    fun loadUsername() {
        dataRepository.readUsername { username ->
            _username.postValue(username)
        }
    }

    fun changeUsername(newUsername: String) {
        _showLoading.postValue(true)
        dataRepository.updateUsername(newUsername)
        // Handler() binds to the calling thread's Looper, so this needs a thread that has one.
        // Loading is hidden and the toast shown after a fixed 500 ms, not when updateUsername
        // completes.
        Handler().postDelayed({
            _showLoading.postValue(false)
            _toastLiveData.postValue(R.string.username_changed)
        }, 500)
    }

    fun loadCurrentUser(forceRefresh: Boolean = false) {
        val synced = sharedStorage.isUserSynced
        // The cached profile is used only when not forced and already synced. For example,
        // forceRefresh=false with synced=true makes no repository call.
        if (!forceRefresh && synced) {
            val userProfile = sharedStorage.userProfile
            _user.postValue(userProfile)
        } else {
            viewModelScope.launch(Dispatchers.IO) {
                _showLoading.postValue(true)
                val request = authRepository.loadUserSignInMethods()
                _showLoading.postValue(false)
                // Invalid credentials sign the user out instead of posting a profile.
                if (request.isInvalidCreds()) {
                    signOut()
                } else {
                    val data = request.data
                    val email = authRepository.getCurrentUser()?.email.orEmpty()
                    val providers = Utils.mapProviders(data)
                    val model = UserUiModel(
                        email = email,
                        signUpProviders = providers,
                        debugEnabled = sharedStorage.userProfile.debugEnabled
                    )
                    // This is stored before posting, so later cached reads return the rebuilt
                    // profile.
                    sharedStorage.userProfile = model
                    _user.postValue(model)
                }
            }
        }
    }

    fun deleteAccount() {
        viewModelScope.launch(Dispatchers.IO) {
            _showLoading.postValue(true)
            val request = authRepository.deleteAccount()
            _showLoading.postValue(false)
            if (request.isSuccessFul()) {
                signOut()
            } else {
                _errorMessage.postValue(StringError(request.error))
            }
        }
    }

    fun signOut() {
        authRepository.signOut()
        sharedStorage.signOut()
        Shared.signOut()
        _signedOut.call()
    }
}
