package com.privaria.golfer.connectivity

/**
 * [IConnectivityListener] Listener for network state change
 *
 */
interface IConnectivityListener {
    /**
     * isOnline carries the new network state, true meaning a connection exists.
     */
    fun onNetworkStateChanged(isOnline : Boolean)
}
