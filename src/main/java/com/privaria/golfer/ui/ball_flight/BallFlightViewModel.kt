/*
 * Exposes the three remote-config string lists that the ball-flight screen builds its bar and
 * contact sliders from.
 */
package com.privaria.golfer.ui.ball_flight

import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.repository.RemoteConfig

class BallFlightViewModel(var remoteConfig: RemoteConfig) : BaseViewModel() {

    /**
     * Each getter calls remoteConfig again on every access; nothing is cached.
     */
    val ballFlights: List<String>
        get() =
            getRemoteListString(RemoteConfig.Values.BALL_FLIGHT)

    val ballFlightModifiers: List<String>
        get() =
            getRemoteListString(RemoteConfig.Values.BALL_FLIGHT_MODIFIERS)

    val contactModifiers: List<String>
        get() =
            getRemoteListString(RemoteConfig.Values.CONTACT_MODIFIERS)

    /**
     * Passes a comma as the separator to getListStrings.
     */
    private fun getRemoteListString(value: RemoteConfig.Values) =
        remoteConfig.getListStrings(value, ",")
}
