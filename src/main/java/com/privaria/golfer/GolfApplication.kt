/*
 * Starts Koin with the repository and view-model modules when the application is created, then
 * creates one ConnectivityManager that is shared through the companion object.
 */
package com.privaria.golfer

import android.app.Application
import com.privaria.golfer.connectivity.ConnectivityManager
import com.privaria.golfer.di.repositoryModule
import com.privaria.golfer.di.viewModelModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class GolfApplication : Application() {

    companion object{
        /**
         * It is set only in onCreate, so reading it before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var connectivityManager: ConnectivityManager
            private set
    }

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@GolfApplication)
            modules(repositoryModule, viewModelModule)
        }
        connectivityManager = ConnectivityManager(this)
    }
}
