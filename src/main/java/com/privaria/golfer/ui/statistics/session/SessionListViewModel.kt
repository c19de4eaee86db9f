/*
 * Reads a session list count from RemoteConfig once, when the view model is constructed.
 */
package com.privaria.golfer.ui.statistics.session

import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.repository.RemoteConfig

class SessionListViewModel(
    var remoteConfig: RemoteConfig
) : BaseViewModel() {
    val requiredSessionCount = remoteConfig.sessionListCount

}
