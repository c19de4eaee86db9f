package com.privaria.golfer.connectivity

import androidx.lifecycle.LifecycleOwner

/**
 * [IBaseConnectivityManager] Manager listener for network state change
 *
 */
interface IBaseConnectivityManager {
    /**
     * Registers the listener together with the LifecycleOwner it is tied to.
     */
    fun setConnectivityListener(lifecycleOwner: LifecycleOwner,connectivityListener: IConnectivityListener)
}
