/*
 * Fills a table with leaderboard standings from the data repository, highest score first. When the
 * view is created, a main-dispatcher coroutine asks the repository for the username and then the
 * standings. The standings callback adds one row per player and tints the row whose name matches
 * the username. Work still running when the view is destroyed is cancelled.
 */
package com.privaria.golfer.ui.games.leaderboards

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.repository.DataRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class LeaderboardsFragment : BaseFragment(R.layout.fragment_leaderboards) {
    private val firestoreService: DataRepository by inject()
    override val toolbarTitleRes: Int = R.string.games_screen_title
    /**
     * This scope is not tied to any lifecycle, so onDestroyView must cancel its children by hand.
     */
    private val scope = CoroutineScope(Job())
    /**
     * Stays empty until the username callback runs, and until then no row is highlighted.
     */
    private var username: String = ""
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scope.launch(Dispatchers.Main){
            getLeaderBoardStandings()
        }
    }

    override fun onDestroyView() {
        // Standings that arrive after the view is gone have no table to go into.
        scope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }
    suspend fun getLeaderBoardStandings(){
        firestoreService.readUsername{
            username = it
        }
        firestoreService.getLeaderboardStandings{i->
            displayLeaderboardStandings(i ?: mapOf())
        }
    }

    fun displayLeaderboardStandings(leaderboard: Map<String, Double>){
        var place = 1
        // The sort is stable, so tied scores keep map order and still get distinct places: scores
        // 50, 50 and 30 become places 1, 2 and 3.
        leaderboard.toList().sortedByDescending { it.second }.forEach { (player, score) ->
            // one row per player: placement, name and score columns
            val row = TableRow(requireContext())

            val placementView = TextView(requireContext())
            placementView.text = place.toString()

            val nameView = TextView(requireContext())
            nameView.text = player

            if(player == username){
                row.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
            }

            val scoreView = TextView(requireContext())
            // toInt truncates, so a score of 12.9 shows as 12.
            scoreView.text = score.toInt().toString()
            scoreView.gravity = Gravity.RIGHT

            row.addView(placementView)
            row.addView(nameView)
            row.addView(scoreView)
            requireView().findViewById<TableLayout>(R.id.leaderboardTable).addView(row)
            place++
        }
    }

}
