/*
 * An IOException signalling no network, with a fixed message instead of IOException's default null
 * one.
 */
package com.privaria.golfer.connectivity

import java.io.IOException

/**
 * [NoConnectivityException] Exception For CheckInternet Connectivity
 *
 */

class NoConnectivityException : IOException() {
    override val message: String?
        get() = "No connectivity exception"
}
