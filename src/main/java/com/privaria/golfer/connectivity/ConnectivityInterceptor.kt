/*
 * Blocks OkHttp requests while the injected manager reports offline, and otherwise forwards a
 * rebuilt copy of the request down the chain.
 */
package com.privaria.golfer.connectivity

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * [ConnectivityInterceptor] Interceptor For CheckInternet Connectivity
 *
 */
class ConnectivityInterceptor(private val manager: IConnectivityManager) : Interceptor {

    @Throws(NoConnectivityException::class, IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!manager.isOnline()) {
            // Because this is an IOException, it surfaces like any other network failure.
            throw NoConnectivityException()
        }
        val builder = chain.request().newBuilder()
        return chain.proceed(builder.build())
    }
}
