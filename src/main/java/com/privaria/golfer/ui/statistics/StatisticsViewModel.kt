/*
 * View model for the statistics screen, built with a data repository, shared storage and remote
 * config. It exposes the swing catalog list only as read-only LiveData, backed by a private
 * mutable instance.
 */
package com.privaria.golfer.ui.statistics

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.repository.RemoteConfig
import com.privaria.golfer.ui.catalog.FragmentSwingCatalog
import com.privaria.golfer.ui.catalog.adapter.SwingUiModel
import com.privaria.golfer.utils.SharedStorage

class StatisticsViewModel(
    var dataRepository: DataRepository,
    var sharedStorage: SharedStorage,
    var remoteConfig: RemoteConfig,
) : BaseViewModel() {

    private val _swingsCatalogLiveData = MutableLiveData<List<SwingUiModel>>()
    val swingsCatalogLiveData: LiveData<List<SwingUiModel>>
        get() = _swingsCatalogLiveData

    fun filterSelected(value: FragmentSwingCatalog.FilterType) {

    }
}
