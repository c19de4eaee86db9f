/*
 * Shows an options screen for clutch mode, starting from a ClutchModeOptions that buildArgs put in
 * the arguments. onViewCreated copies those options into the options field, fills a swing-count
 * picker and four switches from them, and attaches listeners. Each listener writes one field of
 * options and then calls updatePreviousFragment. That posts the whole options object as a fragment
 * result after every single change.
 */
package com.privaria.golfer.ui.games

import android.os.Bundle
import android.view.View
import androidx.fragment.app.setFragmentResult
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.ui.MainActivity
import kotlinx.android.synthetic.main.fragment_clutch_mode_options.view.*

class ClutchModeOptionsFragment : BaseFragment(R.layout.fragment_clutch_mode_options) {
    private var options = ClutchModeOptions()

    companion object {
        fun buildArgs(clutchModeOptions: ClutchModeOptions): Bundle {
            return Bundle().apply {
                putSerializable(optionsKey, clutchModeOptions)
            }
        }
        const val optionsKey = "optionsKey"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The arguments must hold options stored by buildArgs; otherwise this non-null cast
        // throws.
        options = arguments?.getSerializable(optionsKey) as ClutchModeOptions

        (activity as? MainActivity)?.setToolbarCancelVisibility(false)

        // Number of Swings
        requireView().numSwingsPicker.minValue = 0
        requireView().numSwingsPicker.maxValue = 4
        val displayedValues = arrayOf("10", "15", "20", "25", "30")
        requireView().numSwingsPicker.displayedValues = displayedValues
        // The picker value is an index into displayedValues, e.g. numSwings 20 selects index 2; a
        // count outside these five strings gives indexOf -1.
        requireView().numSwingsPicker.value = displayedValues.indexOf(options.numSwings.toString())
        requireView().numSwingsPicker.setOnValueChangedListener { picker, _, newVal ->
            val newSwingCountStr = picker.displayedValues[newVal]
            // newVal is an index, so it is mapped back through displayedValues to a swing count,
            // e.g. 3 becomes 25.
            options.numSwings = newSwingCountStr.toInt()
            updatePreviousFragment()
        }

        // Swing Distribution
        requireView().swingDistribution.isChecked = options.swingDistributionIsRandom
        // isChecked is read inside the click listener, so it already holds the toggled state.
        requireView().swingDistribution.setOnClickListener {
            options.swingDistributionIsRandom = requireView().swingDistribution.isChecked
            updatePreviousFragment()
        }

        // Consecutive swings
        requireView().consecutiveSwings.isChecked = options.consecutiveSwingsEnabled
        requireView().consecutiveSwings.setOnClickListener {
            options.consecutiveSwingsEnabled = requireView().consecutiveSwings.isChecked
            updatePreviousFragment()
        }


        // Group swings
        requireView().groupSwings.isChecked = options.groupSwingsEnabled
        requireView().groupSwings.setOnClickListener {
            options.groupSwingsEnabled = requireView().groupSwings.isChecked
            updatePreviousFragment()
        }

        // Show last result
        requireView().showLastResult.isChecked = options.showLastResultEnabled
        requireView().showLastResult.setOnClickListener {
            options.showLastResultEnabled = requireView().showLastResult.isChecked
            updatePreviousFragment()
        }
    }

    // The result uses the request key optionsRequest and stores the options under
    // clutchGameOptions, not optionsKey, so the receiver must read these two keys.
    private fun updatePreviousFragment() {
        val bundle = Bundle().apply {
            putSerializable("clutchGameOptions", options)
        }
        setFragmentResult("optionsRequest", bundle)
    }

    override val toolbarTitleRes: Int get() {
        return R.string.clutch_mode_options_title
    }
}
