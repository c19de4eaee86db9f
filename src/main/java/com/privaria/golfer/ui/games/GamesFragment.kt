/*
 * Hosts a games screen with three tabs shown as checkable chips, each tab swapping one child
 * fragment into a shared container. When the view is first created, the directory tab is
 * committed. After that, each chip click marks that chip as the only checked one and replaces the
 * child with the fragment that chip maps to. The three child instances are built once per
 * GamesFragment and reused on every switch.
 */
package com.privaria.golfer.ui.games

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.ui.MainActivity
import com.privaria.golfer.ui.games.game_stats.GameStatsFragment
import com.privaria.golfer.ui.games.games_directory.GamesDirectoryFragment
import com.privaria.golfer.ui.games.leaderboards.LeaderboardsFragment
import org.koin.android.ext.android.inject

class GamesFragment : BaseFragment(R.layout.fragment_games) {

    override val toolbarTitleRes: Int = R.string.games_screen_title

    private val dataRepository: DataRepository by inject()

    lateinit var chipsList: List<AppCompatCheckedTextView>

    /**
     * These are created with the fragment itself, so repeated chip clicks re-add the same
     * instances instead of new ones.
     */
    private val fragmentGamesDirectory: Fragment = GamesDirectoryFragment()
    private val fragmentLeaderboard: Fragment = LeaderboardsFragment()
    private val fragmentGameStats: Fragment = GameStatsFragment()
    /**
     * Only assigned once, in onViewCreated, so later view recreations skip the initial commit.
     */
    private var currentFragment: Fragment? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.setToolbarCancelVisibility(false)

        // When the view is rebuilt for the same fragment, this check is false and no directory
        // commit is made again.
        if (currentFragment == null) {
            currentFragment = fragmentGamesDirectory
            childFragmentManager.commit {
                setReorderingAllowed(true)
                replace(R.id.child_fragment_container, fragmentGamesDirectory)
            }
        }

        val clickListener = View.OnClickListener { onChipClicked(it) }

        requireView().findViewById<AppCompatCheckedTextView>(R.id.chipGames).setOnClickListener(clickListener)
        requireView().findViewById<AppCompatCheckedTextView>(R.id.chipLeaderboards).setOnClickListener(clickListener)
        requireView().findViewById<AppCompatCheckedTextView>(R.id.chipStats).setOnClickListener(clickListener)

        // Assigned in the same onViewCreated call that sets the listeners, so it exists before any
        // click can run onChipClicked.
        chipsList = listOf(
                requireView().findViewById(R.id.chipGames),
                requireView().findViewById(R.id.chipLeaderboards),
                requireView().findViewById(R.id.chipStats)
        )
    }

    private fun onChipClicked(view: View) {
        // For example, clicking chipStats checks it and unchecks chipGames and chipLeaderboards.
        chipsList.forEach {
            it.isChecked = view.id == it.id
        }

        // Any id other than the leaderboards or stats chip falls back to the directory.
        val fragment =
                when (view.id) {
                    R.id.chipLeaderboards -> fragmentLeaderboard
                    R.id.chipStats -> fragmentGameStats
                    else -> fragmentGamesDirectory
                }

        childFragmentManager.commit {
            setReorderingAllowed(true)
            // The new child slides in from the right, while the outgoing one has no exit animation
            // (0).
            setCustomAnimations(R.anim.slide_in_right, 0)
            replace(R.id.child_fragment_container, fragment)
        }
    }
}
