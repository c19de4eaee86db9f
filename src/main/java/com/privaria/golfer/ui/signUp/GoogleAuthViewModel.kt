/*
 * Runs the Google auth repository calls on the IO dispatcher and reports their outcomes through
 * one-shot events that the fragment observes. Each call sets _showLoading true before the
 * repository request and false after it. It then posts either a flow-specific event or a
 * StringError built from result.error. Because the work runs off the main thread, every update
 * uses postValue.
 */
package com.privaria.golfer.ui.signUp

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.base.StringError
import com.privaria.golfer.repository.AuthRepository
import com.privaria.golfer.utils.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class GoogleAuthViewModel( private val authRepository: AuthRepository ) : BaseViewModel() {

    /**
     * Emits the merged-account email after a successful sign-up, or null when no merge happened.
     */
    private val _userSignedUpWithGoogle = SingleLiveEvent<String>()
    val userSignedUpWithGoogle: LiveData<String> = _userSignedUpWithGoogle

    private val _googleLinkage = SingleLiveEvent<Boolean>()
    val googleLinkage: LiveData<Boolean> = _googleLinkage

    private val _googleReAuth = SingleLiveEvent<Boolean>()
    val googleReAuth: LiveData<Boolean> = _googleReAuth

    fun signUpWithGoogle( token : String, email : String ) {
        viewModelScope.launch( Dispatchers.IO ) {
            _showLoading.postValue( true )
            val result = authRepository.signUpWithGoogle( token, email )
            // Loading is cleared before branching so it is hidden on both success and error.
            _showLoading.postValue( false )
            if ( result.isSuccessFul() ) {
                val mergedWithEmail = if ( result.data == true ) email else null
                _userSignedUpWithGoogle.postValue( mergedWithEmail )
            }
            else _errorMessage.postValue( StringError( result.error ) )
        }
    }

    fun reAuth( token : String ) {
        viewModelScope.launch(Dispatchers.IO ) {
            _showLoading.postValue( true )
            val result = authRepository.reAuthWithGoogle( token )
            _showLoading.postValue( false )
            // Unlike the other calls, this checks that data is exactly true, so a result whose
            // data is false or null takes the error branch.
            if ( result.data == true ) _googleReAuth.postValue( true )
            else _errorMessage.postValue( StringError( result.error ) )
        }
    }

    fun linkGoogle( token : String ) {
        viewModelScope.launch(Dispatchers.IO ) {
            _showLoading.postValue( true )
            val result = authRepository.linkGoogle( token )
            _showLoading.postValue( false )
            if ( result.isSuccessFul() ) _googleLinkage.postValue( false )
            else _errorMessage.postValue( StringError( result.error ) )
        }
    }

    fun unLinkGoogle() {
        viewModelScope.launch(Dispatchers.IO ) {
            _showLoading.postValue( true )
            val result = authRepository.unlinkGoogle()
            _showLoading.postValue( false )
            if ( result.isSuccessFul() ) _googleLinkage.postValue( true )
            else _errorMessage.postValue( StringError( result.error ) )
        }
    }

}
