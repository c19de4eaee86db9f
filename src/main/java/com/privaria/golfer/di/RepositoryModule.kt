/*
 * Registers repositories and storage as Koin singletons, each built lazily on first injection and
 * then shared.
 */
package com.privaria.golfer.di

import com.privaria.golfer.repository.AuthRepository
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.repository.RemoteConfig
import com.privaria.golfer.utils.SharedStorage

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val repositoryModule =  module {
    single { AuthRepository() }
    // Both get() calls resolve by type from loaded modules, and androidContext() needs a Context
    // given at Koin startup.
    single { DataRepository(get(), get(), androidContext()) }
    single { RemoteConfig() }
    single { SharedStorage(androidContext()) }
}
