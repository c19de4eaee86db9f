package com.privaria.golfer.connectivity

/**
 * [IConnectivityManager] Manager For CheckInternet Connectivity
 *
 */
interface IConnectivityManager {

    /**
     *  Return the current network connection state status
     *
     *  @return a [Boolean] response True if your app is connect to network or false otherwise.
     */
    fun isOnline(): Boolean
}
