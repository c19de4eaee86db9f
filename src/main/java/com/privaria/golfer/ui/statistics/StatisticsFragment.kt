/*
 * Hosts the statistics screen, where three chip views switch a child container between a lifetime
 * fragment, a training list fragment and a session list fragment. Each child fragment is created
 * once with this fragment and reused on every switch. The lifetime fragment is put in the
 * container the first time the view is built. A chip click checks only that chip and replaces the
 * container's content with a slide-in animation. onCreate also hands the injected view model to
 * the base class and initialises the chart library.
 */
package com.privaria.golfer.ui.statistics

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.fragment.app.Fragment
import com.privaria.golfer.R
import com.privaria.golfer.Shared
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.ui.catalog.adapter.SwingsAdapter
import com.privaria.golfer.ui.statistics.lifetime.FragmentLifetime
import com.privaria.golfer.ui.statistics.session.SessionListFragment
import com.privaria.golfer.ui.statistics.training.TrainingListFragment
import com.github.mikephil.charting.utils.Utils
import org.koin.android.ext.android.inject

class StatisticsFragment : BaseFragment(R.layout.fragment_statistics) {

    override val toolbarTitleRes: Int = R.string.statistics_title

    private val viewModel: StatisticsViewModel by inject()

    lateinit var chipsList: List<AppCompatCheckedTextView>

    private val fragmentLifetime: Fragment = FragmentLifetime()
    private val fragmentTrainingList: Fragment = TrainingListFragment()
    private val fragmentSession: Fragment = SessionListFragment()

    private var currentFragment: Fragment? = null

    lateinit var adapter: SwingsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseViewModel = viewModel
        setProgressVisibility(false )
        // The chart library's Utils needs a context before any chart in the child fragments
        // computes its sizes.
        Utils.init(requireContext())

        Shared.statCalculator.getFirestoreData() // don't delete
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // currentFragment is never cleared, so the initial replace runs only on the first view of
        // this instance. When the view is rebuilt, the child fragment manager keeps whichever
        // child it already holds.
        if (currentFragment == null) {
            currentFragment = fragmentLifetime

            val tr = childFragmentManager.beginTransaction().apply {
                setReorderingAllowed(true)
                replace(R.id.child_fragment_container, fragmentLifetime)
            }
            tr.commit()
        }

        requireView().findViewById<AppCompatCheckedTextView>(R.id.chipLifetime).setOnClickListener { onChipClicked(it) }
        requireView().findViewById<AppCompatCheckedTextView>(R.id.chipTraining).setOnClickListener { onChipClicked(it) }
        requireView().findViewById<AppCompatCheckedTextView>(R.id.chipSession).setOnClickListener { onChipClicked(it) }

        chipsList = listOf(
            requireView().findViewById(R.id.chipLifetime),
            requireView().findViewById(R.id.chipTraining),
            requireView().findViewById(R.id.chipSession)
        )
    }

    private fun onChipClicked(view: View) {
        // Checks the clicked chip and unchecks the other two.
        chipsList.forEach { it.isChecked = it.id == view.id }

        // Any id other than the three chips falls back to the lifetime fragment.
        val fragment = when (view.id) {
            R.id.chipLifetime -> fragmentLifetime
            R.id.chipTraining -> fragmentTrainingList
            R.id.chipSession -> fragmentSession
            else -> fragmentLifetime
        }

        val tr = childFragmentManager.beginTransaction().apply {
            setReorderingAllowed(true)
            // Only the enter animation is set, and 0 means the outgoing fragment leaves without an
            // animation.
            setCustomAnimations(R.anim.slide_in_right, 0)
            replace(R.id.child_fragment_container, fragment)
        }
        tr.commit()

    }

}
