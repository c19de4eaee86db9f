/*
 * Shows the list of completed trainings. When the view is created, it sets the empty-state text
 * and attaches a TrainingAdapter to the RecyclerView. It then observes calcDataFetched on the
 * shared StatCalculator. Each emission rebuilds the rows from getSwingNamesClubsAndTimestamps,
 * switches between the empty layout and the list, and passes the rows to the adapter. The adapter
 * must be assigned before the observer is registered, because the observer's callback calls
 * adapter.updateSourceList. Tapping a row navigates to the training details screen with that row's
 * data.
 */
package com.privaria.golfer.ui.statistics.training

import android.annotation.SuppressLint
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
import com.privaria.golfer.statistics.getSwingNamesClubsAndTimestamps
import com.privaria.golfer.ui.statistics.training.adapter.TrainingAdapter
import com.privaria.golfer.ui.statistics.training_details.TrainingDetailsFragment
import com.privaria.golfer.utils.Constants

class TrainingListFragment : BaseFragment(R.layout.fragment_training_list) {

    lateinit var adapter: TrainingAdapter
    /**
     * Defaults to Shared.statCalculator, so the list shows whatever that shared instance has
     * fetched.
     */
    var calc: StatCalculator = Shared.statCalculator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setProgressVisibility(false)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_training_list, container, false)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Constants.requiredSwingsForStats fills the format argument of the empty-state message.
        requireView().findViewById<AppCompatTextView>(R.id.tvEmptyTrainingText).text =
                getString(
                        R.string.once_you_have_completed_nm,
                        Constants.requiredSwingsForStats
                )
        // The adapter starts with no rows; rows arrive only when the observer below fires. A click
        // builds the details arguments from the clicked TrainingObject.
        adapter = TrainingAdapter(ArrayList(), object : TrainingAdapter.ActionTrainingListener {
            override fun onItemClick(trainingObject: TrainingAdapter.TrainingObject) {
                navController.navigate(
                        R.id.toFragmentTrainingDetails,
                        TrainingDetailsFragment.buildArgs(trainingObject)
                )
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rvTraining).layoutManager =
                LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rvTraining).adapter = adapter
        // The callback is scoped to the view's lifecycle owner. The emitted value is ignored, and
        // the rows are re-read from calc on every emission.
        calc.calcDataFetched.observe(viewLifecycleOwner) {
            val list = calc.getSwingNamesClubsAndTimestamps().map {
                // Advanced mode is checked first, so it wins if both flags are set. For example,
                // club "Driver" gives "Driver; Flight: <modifier> <flight>". If neither mode is
                // set, the text is empty.
                val flightInfo = if (it.isAdvancedMode){
                    "${it.club}; Flight: ${it.modifier} ${it.flight}"
                }
                else if (it.isEasyMode){
                    "${it.club}; Landing Zone: ${it.landingZone}"
                }
                else ""

                // The swing name serves as both title and id.
                TrainingAdapter.TrainingObject(
                    title = it.name,
                    id = it.name,
                    date = it.date,
                    clubAndFlight = flightInfo
                )
            }
            // These two assignments keep exactly one of the empty layout and the list visible.
            requireView().findViewById<ConstraintLayout>(R.id.layoutTrainingEmpty).visibility =
                    (if (list.isEmpty()) View.VISIBLE else View.GONE)
            requireView().findViewById<RecyclerView>(R.id.rvTraining).visibility =
                    (if (list.isEmpty()) View.GONE else View.VISIBLE)
            adapter.updateSourceList(list)
        }
    }

    override val toolbarTitleRes: Int = R.string.statistics_title
}
