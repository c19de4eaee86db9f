/*
 * Base view model with loading, error and toast streams exposed read-only, which BaseFragment
 * observes. Subclasses post to the protected mutable fields.
 */
package com.privaria.golfer.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.privaria.golfer.repository.RemoteConfig
import com.privaria.golfer.utils.SingleLiveEvent

open class BaseViewModel : ViewModel() {
    protected val _showLoading = MutableLiveData<Boolean>()
    val showLoading = _showLoading as LiveData<Boolean>

    protected val _errorMessage = SingleLiveEvent<BaseError>()
    val errorMessage = _errorMessage as LiveData<BaseError>

    protected val _toastLiveData = SingleLiveEvent<Int>()
    val toastLiveData = _toastLiveData as LiveData<Int>

    /**
     * This extension is usable only inside view models. It passes a comma as the separator to
     * getListStrings.
     */
    fun RemoteConfig.getRemoteListString(value: RemoteConfig.Values): List<String> {
        return getListStrings(value, ",")
    }
}
