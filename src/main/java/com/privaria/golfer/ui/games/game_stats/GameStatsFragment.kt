/*
 * Shows the user's clutch-mode session results as a list and opens the detailed swing results for
 * a tapped session. When the view is created it attaches an empty adapter to the RecyclerView,
 * then observes the view model's game stats and swaps each emitted list into the adapter. It then
 * asks the view model to start loading. A tap hands the session key back to the same view model,
 * which returns the stored swings that are passed as navigation arguments.
 */
package com.privaria.golfer.ui.games.game_stats

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.ui.games.GameResultsFragment
import com.privaria.golfer.ui.games.SwingResultModel
import com.privaria.golfer.ui.games.game_stats.adapter.ClutchGameResultsAdapter
import org.koin.android.ext.android.inject

class GameStatsFragment : BaseFragment(R.layout.fragment_game_stats),
    ClutchGameResultsAdapter.ActionListener {
    val firestoreService: DataRepository by inject()

    override val toolbarTitleRes: Int
        get() = R.string.games_screen_title

    private val viewModel: GameStatsFragmentViewModel by inject()
    lateinit var adapter: ClutchGameResultsAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts with an empty list; rows appear only once the observer below receives data.
        adapter = ClutchGameResultsAdapter(arrayListOf(), requireContext(), this)
        requireView().findViewById<RecyclerView>(R.id.rvClutchGameResults).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rvClutchGameResults).adapter = adapter

        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and resume for a
        // recreated view.
        viewModel.gameStats.observe(viewLifecycleOwner, {
            // Replaces the whole list with a fresh copy each time, followed by a full refresh
            // rather than item-level changes.
            adapter.updateSourceList(ArrayList(it))
            adapter.notifyDataSetChanged()
        })
        // Runs on every view creation, so returning to this screen reloads the sessions.
        viewModel.setupClutchModeSessionDataFirestoreListener()
    }

    override fun onDidClickSessionResult(id: String) {
        Log.e("MORGAN", "Here is the score: ${id}")
        // Null when the id is not a key in the view model's loaded session map.
        val swingResults: ArrayList<SwingResultModel>? = viewModel.getSelectedSessionSwings(id)
        findNavController().navigate(
            R.id.gameResultsFragment,
            GameResultsFragment.buildArgs(swingResults)
        )
    }
}
