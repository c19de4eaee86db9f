/*
 * Exposes one shared SwingParser, CalibrateData and StatCalculator built from Koin-injected
 * dependencies.
 */
package com.privaria.golfer

import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.sensors.CalibrateData
import com.privaria.golfer.sensors.SwingParser
import com.privaria.golfer.statistics.StatCalculator
import com.privaria.golfer.utils.SharedStorage
import org.koin.core.KoinComponent
import org.koin.core.inject

object Shared: KoinComponent {
    private val dataRepository: DataRepository by inject()
    private val sharedStorage: SharedStorage by inject()

    /**
     * Object initialization reads the lazy injected delegates here, so Koin must be started before
     * Shared is first accessed.
     */
    val swingParser = SwingParser(dataRepository, sharedStorage)
    val calibrateData = CalibrateData()
    val statCalculator = StatCalculator(dataRepository)

    /**
     * Clears only the StatCalculator's fetched data.
     */
    fun signOut() {
        statCalculator.clearFetchedData()
    }
}
