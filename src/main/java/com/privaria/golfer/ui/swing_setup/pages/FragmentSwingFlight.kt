/*
 * Lets the user pick one of three ball-flight chips and optionally one of two modifier chips, and
 * shows the choice by selecting a position in a BallFlightView. The owner must set both name lists
 * before the view is created, because onViewCreated copies them onto the chips and
 * updateBallFlight finds each selection's index in them by its text. The selections are kept in
 * fields that outlive the view, so onViewCreated redraws them and shows the modifier row again.
 * The owner reads the selections and calls isInputDataValid before moving on.
 */
package com.privaria.golfer.ui.swing_setup.pages

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.AppCompatTextView
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.ui.view.BallFlightView

class FragmentSwingFlight : BaseFragment(R.layout.fragment_swing_setup_ball_flight) {

    override val toolbarTitleRes = R.string.swing_setup_title

    private lateinit var ballFlightChips: List<AppCompatCheckedTextView>
    private lateinit var flightModifierChips: List<AppCompatCheckedTextView>

    /**
     * Empty until the owner sets it. With an empty list, setChipText leaves the layout's chip text
     * as it is, and indexOf returns -1.
     */
    private var ballFlightNameSet: List<String> = arrayListOf()
    private var modifiersNamesSet: List<String> = arrayListOf()
    var selectedBallFlight: String = ""
        private set
    /**
     * "na" means no modifier. Unless the modifier list contains "na", indexOf returns -1 for it
     * and updateBallFlight uses the middle offset of 3.
     */
    var selectedModifier = "na"
        private set


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ballFlightChips = listOf(
            requireView().findViewById(R.id.chipFade),
            requireView().findViewById(R.id.chipStraight),
            requireView().findViewById(R.id.chipDraw)
        )

        flightModifierChips = listOf(
            requireView().findViewById(R.id.chipPull),
            requireView().findViewById(R.id.chipPush)
        )

        setChipText(ballFlightChips, ballFlightNameSet)
        setChipText(flightModifierChips, modifiersNamesSet)

        setBallFlightClickListeners()
        setModifierChipListeners()
        // Redraws a selection made before the view was recreated.
        if (selectedBallFlight != "") {
            updateBallFlight()
            showModifierOptions()
        }
    }

    /**
     * Pairs chips with names by index. Chips without a name keep their layout text, and names
     * without a chip are ignored.
     */
    private fun setChipText(chips: List<AppCompatCheckedTextView>, texts: List<String>) {
        chips.forEachIndexed { index, chip ->
            if (index < texts.size) {
                chip.text = texts[index]
            }
        }
    }

    private fun setBallFlightClickListeners() {
        val clickListener = View.OnClickListener { onBallFlightClicked(it) }
        requireView().findViewById<AppCompatCheckedTextView>(R.id.chipFade)
            .setOnClickListener(clickListener)
        requireView().findViewById<AppCompatCheckedTextView>(R.id.chipStraight)
            .setOnClickListener(clickListener)
        requireView().findViewById<AppCompatCheckedTextView>(R.id.chipDraw)
            .setOnClickListener(clickListener)
    }

    private fun setModifierChipListeners() {
        val clickListener = View.OnClickListener { onModifierClicked(it) }
        requireView().findViewById<AppCompatCheckedTextView>(R.id.chipPull)
            .setOnClickListener(clickListener)
        requireView().findViewById<AppCompatCheckedTextView>(R.id.chipPush)
            .setOnClickListener(clickListener)
    }

    /**
     * Checks only the tapped chip, stores its label and redraws. The modifier row appears after
     * the first flight pick and then stays visible.
     */
    private fun onBallFlightClicked(view: View) {
        for (chip in ballFlightChips) {
            chip.isChecked = chip.id == view.id
            if (chip.id == view.id) {
                selectedBallFlight = chip.text.toString()
                updateBallFlight()
            }
        }
        showModifierOptions()
    }

    private fun onModifierClicked(view: View) {
        for (chip in flightModifierChips) {
            chip.isChecked = chip.id == view.id
            if (chip.id == view.id) {
                // clicking the already selected modifier clears it
                if (chip.text.toString() == selectedModifier) {
                    // Resets to the no-modifier marker and unchecks the chip that the line above
                    // just checked.
                    selectedModifier = "na"
                    chip.isChecked = false
                } else
                    selectedModifier = chip.text.toString()
                // Redraws so the flight position moves into the new modifier's band.
                updateBallFlight()
            }
        }

    }

    private fun showModifierOptions() {
        requireView().findViewById<AppCompatTextView>(R.id.tvModifiersDescription).visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llModifierContainer).visibility = View.VISIBLE
    }

    private fun updateBallFlight() {
        // Reverses the flight index, so the first name maps to 2 and the third maps to 0. A label
        // not in the list gives 2 - (-1) = 3.
        val flightPosition = 2 - ballFlightNameSet.indexOf(selectedBallFlight)
        val modifierPos = modifiersNamesSet.indexOf(selectedModifier)
        // Each modifier state gets its own band of three: the first modifier adds 0, none adds 3
        // and the second adds 6. For example, the second flight name (index 1) with the second
        // modifier gives 2 - 1 + 6 = 7.
        val additionalOffset = when (modifierPos) {
            0 -> 0 // position starts from 0
            1 -> 6
            else -> 3
        }
        requireView().findViewById<BallFlightView>(R.id.ballFlight)
            .selectPosition(flightPosition + additionalOffset)
    }

    /**
     * Only the ball flight is required; the modifier is optional. A missing flight shows a
     * required-field toast and returns false.
     */
    fun isInputDataValid(): Boolean {
        // ball flight must be selected at first
        if (selectedBallFlight.isEmpty()) {
            toast(
                requireContext().getString(
                    R.string.error_field_required,
                    requireContext().getString(R.string.select_ball_flight)
                )
            )
            return false
        }
        return true
    }

    /**
     * Must be called before onViewCreated for the names to appear on the chips. The list order
     * sets the index used in updateBallFlight.
     */
    fun setBallFlightNameSet(ballFlightNames: List<String>) {
        ballFlightNameSet = ballFlightNames
    }

    fun setFlightModifierNameSet(flightModifierNames: List<String>) {
        modifiersNamesSet = flightModifierNames
    }

}
