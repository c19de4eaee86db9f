/*
 * Loads the user's sessions off the main thread and keeps only those flagged as clutch-mode. It
 * passes their ids, together with itself, to the repository. The swings per session arrive through
 * updateSessionSwings, which replaces the stored map and republishes the list of game stats.
 * getSelectedSessionSwings reads that same map. Lookups before the first update therefore return
 * null.
 */
package com.privaria.golfer.ui.games.game_stats

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.ui.games.GameStatsViewModel
import com.privaria.golfer.ui.games.SwingResultModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class GameStatsFragmentViewModel(var dataRepository: DataRepository) : BaseViewModel() {
    private val scope = CoroutineScope(Job())

    private var clutchModeSessionSwings: Map<String, ArrayList<SwingResultModel>> = mapOf()
    private val _gameStats: MutableLiveData<List<GameStatsViewModel>> = MutableLiveData()

    val gameStats: LiveData<List<GameStatsViewModel>> = _gameStats

    fun setupClutchModeSessionDataFirestoreListener() {
        scope.launch(Dispatchers.Default) {
            val userSessions = async { dataRepository.getUserSessions() }.await()
            // Only an exact Boolean true passes; a missing flag or any other value drops the
            // session.
            val clutchModeSessions = userSessions.filter { session -> session["is_clutch_mode_session"] == true }
            // Throws if a kept session has no id or a non-String id.
            val sessionIds = clutchModeSessions.map { session -> session["id"] as String }.toMutableList()
            Log.e("MORGAN", "ids: $sessionIds")
            dataRepository.getClutchModeSwingsForSessions(sessionIds, this@GameStatsFragmentViewModel)
        }
    }

    /**
     * Overwrites rather than merges, so sessions absent from the new map disappear from the stats
     * and lookups.
     */
    fun updateSessionSwings(sessionSwings: Map<String, ArrayList<SwingResultModel>>) {
        clutchModeSessionSwings = sessionSwings
        constructGameStats()
    }

    private fun constructGameStats() {
        // LiveData.value must be set on the main thread, so the rebuild is posted to
        // Dispatchers.Main.
        scope.launch(Dispatchers.Main) {
            // One entry per session: a map with two keys yields a two-item list in the map's
            // iteration order.
            _gameStats.value = clutchModeSessionSwings.map { entry ->
                GameStatsViewModel.fromSwingResults(entry.key, entry.value)
            }
        }
    }

    /**
     * The argument is used only as a map key, the same key the fragment receives from a tapped
     * row.
     */
    fun getSelectedSessionSwings(timestamp: String): ArrayList<SwingResultModel>? {
        return clutchModeSessionSwings[timestamp]
    }
}
