/*
 * Tracks whether the device has a usable network and reports changes to one listener at a time,
 * tied to a lifecycle owner. setConnectivityListener replaces the listener and owner together,
 * watches the owner for ON_DESTROY, and registers the system default-network callback at most
 * once. That callback forwards each change to whatever listener is current. The lifecycle observer
 * drops the listener only if its owner is still the registered one, and destroy() tears everything
 * down unless a live listener remains.
 */
package com.privaria.golfer.connectivity

import android.content.Context
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * App-wide network state: answers isOnline() and tells the registered listener when the state changes.
 */
class ConnectivityManager(context: Context) : IConnectivityManager, IBaseConnectivityManager {

    private val systemManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
    private var listener: IConnectivityListener? = null
    private var lifecycleOwner: LifecycleOwner? = null

    private val networkCallback = object : android.net.ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            listener?.onNetworkStateChanged(true)
        }

        override fun onLost(network: Network) {
            // A loss re-checks instead of reporting false: if another active network still has
            // Wi-Fi, cellular or Ethernet, the listener gets true.
            listener?.onNetworkStateChanged(isOnline())
        }
    }
    /**
     * Keeps repeated setConnectivityListener calls from registering the same system callback
     * again.
     */
    private var callbackRegistered = false

    private val lifecycleObserver = LifecycleEventObserver { owner, event ->
        if (event == Lifecycle.Event.ON_DESTROY) {
            // If an older owner is destroyed after a newer one was registered, the newer listener
            // stays in place.
            if (owner == lifecycleOwner) {
                listener = null
                lifecycleOwner = null
            }
        }
    }

    override fun isOnline(): Boolean {
        val network = systemManager.activeNetwork ?: return false
        val capabilities = systemManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    override fun setConnectivityListener(lifecycleOwner: LifecycleOwner, connectivityListener: IConnectivityListener) {
        // Detaches from the previous owner so that owner stops holding this observer.
        this.lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
        this.lifecycleOwner = lifecycleOwner
        listener = connectivityListener
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        if (!callbackRegistered) {
            systemManager.registerDefaultNetworkCallback(networkCallback)
            callbackRegistered = true
        }
    }

    /**
     * Releases the system callback. A listener's registration ends with its owner's lifecycle, so a call
     * from a screen being closed leaves alone the listener of a screen opened after it.
     */
    fun destroy() {
        // A null owner, or one already DESTROYED, fails this test, so teardown goes ahead.
        if (listener != null && lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.CREATED) == true) return
        if (callbackRegistered) {
            systemManager.unregisterNetworkCallback(networkCallback)
            callbackRegistered = false
        }
        lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
        lifecycleOwner = null
        listener = null
    }
}
