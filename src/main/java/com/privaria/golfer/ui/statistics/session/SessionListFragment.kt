/*
 * Shows the user's recorded sessions as a list once the shared statistics calculator reports that
 * its data has been fetched. Each time that signal fires, the fragment pairs every session with
 * the swing whose name equals the session's model name, builds a subtitle from that swing's club
 * and mode, and passes the rows to SessionAdapter. An empty result shows the explanatory panel in
 * place of the list. Tapping a row navigates to the session details screen with that row as its
 * argument.
 */
package com.privaria.golfer.ui.statistics.session

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.privaria.golfer.Shared
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.statistics.StatCalculator
import com.privaria.golfer.statistics.getSessionNamesAndModels
import com.privaria.golfer.statistics.getSwingNamesClubsAndTimestamps
import com.privaria.golfer.ui.statistics.session.adapter.SessionAdapter
import com.privaria.golfer.ui.statistics.session_details.SessionDetailsFragment
import com.privaria.golfer.ui.statistics.session_details.SessionDetailsModel
import com.privaria.golfer.utils.Constants
import org.koin.android.ext.android.inject

class SessionListFragment : BaseFragment(R.layout.fragment_training_list) {

    val viewModel: SessionListViewModel by inject()
    /**
     * Taken from Shared when the fragment is constructed, so every callback below reads this same
     * calculator instance.
     */
    var calc: StatCalculator = Shared.statCalculator
    lateinit var adapter: SessionAdapter

    override val toolbarTitleRes: Int get() {
        return R.string.statistics_title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setProgressVisibility(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The views looked up in onViewCreated are found in R.layout.fragment_session.
        return inflater.inflate(R.layout.fragment_session, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val textRequiredSwings = requireView().findViewById<AppCompatTextView>(R.id.tvEmptySessionText)
        // The empty-state message is formatted with the number of swings required before
        // statistics appear.
        textRequiredSwings.text = getString(R.string.once_you_have_completed_nm, Constants.requiredSwingsForStats)

        adapter = SessionAdapter(
            sourceList = arrayListOf(),
            actionListener = object : SessionAdapter.ActionSessionListener {
                override fun onItemClick(sessionObject: SessionDetailsModel) {
                    // The clicked row goes through SessionDetailsFragment.buildArgs, so the
                    // details screen gets its fields through the SessionDetailsModel interface.
                    navController.navigate(R.id.toFragmentSessionDetails, SessionDetailsFragment.buildArgs(sessionObject))
                }
            }
        )

        // The emitted value is ignored. Each emission rebuilds the whole list from the calculator
        // and replaces the adapter contents, and the observer stops with the view's lifecycle.
        calc.calcDataFetched.observe(viewLifecycleOwner) {
            val sessions = calc.getSessionNamesAndModels()
            val swings = calc.getSwingNamesClubsAndTimestamps()
            // Only the first swing whose name equals the model name is used. In the chain below,
            // advanced mode is checked before easy mode, so a swing with both flags gets the
            // flight text, and a swing with neither gets an empty subtitle.
            val list = sessions.map { sessionNamesModel ->
                val swing = swings.find { it.name == sessionNamesModel.modelName }
                // Placeholder text when no swing matches the session's model
                val subTitle = if (swing == null) {
                    "club; Flight: "
                } else if (swing.isAdvancedMode) {
                    "${swing.club}; Flight: ${swing.modifier} ${swing.flight}"
                } else if (swing.isEasyMode) {
                    "${swing.club}; Landing Zone: ${swing.landingZone}"
                } else {
                    ""
                }
                SessionAdapter.SessionObject(
                    id = sessionNamesModel.modelName,
                    startFullDateString = sessionNamesModel.startDate,
                    endFullDateString = sessionNamesModel.endDate,
                    startTimestamp = sessionNamesModel.timestamp,
                    clubAndFlightString = subTitle,
                    sessionTitle = sessionNamesModel.sessionName,
                    modelName = sessionNamesModel.modelName
                )
            }

            // The empty panel and the recycler view are always given opposite visibility, so
            // exactly one of them is shown.
            requireView().findViewById<ConstraintLayout>(R.id.layoutSessionEmpty).apply {
                visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            }
            requireView().findViewById<RecyclerView>(R.id.rvSession).apply {
                visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
            }
            adapter.updateSourceList(list)
        }

        requireView().findViewById<RecyclerView>(R.id.rvSession).apply {
            layoutManager = LinearLayoutManager(requireContext())
            // The qualified name is needed because inside apply a bare adapter would resolve to
            // the RecyclerView's own property.
            adapter = this@SessionListFragment.adapter
        }
    }
}
