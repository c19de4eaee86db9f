/*
 * Lets the user pick one of three landing zones from chips labelled with Constants.landingZones,
 * and highlights the matching position in a LandingZoneView. A tap checks only the tapped chip,
 * stores its label and redraws. The stored label outlives the view, so onViewCreated redraws it
 * when the view is rebuilt. The owner calls isInputDataValid before moving on.
 */
package com.privaria.golfer.ui.swing_setup.pages

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatCheckedTextView
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.ui.view.LandingZoneView
import com.privaria.golfer.utils.Constants

class FragmentSwingLandingZone : BaseFragment(R.layout.fragment_swing_setup_landing_zone) {

    override val toolbarTitleRes = R.string.swing_setup_title

    private lateinit var landingZoneChips: List<AppCompatCheckedTextView>
    /**
     * Chip order follows this list, so a label's index in the list is the position sent to the
     * view.
     */
    private var landingZoneNames = Constants.landingZones
    var selectedLandingZone: String = ""
        private set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        landingZoneChips = listOf(
            requireView().findViewById(R.id.chipLeftLandingZone),
            requireView().findViewById(R.id.chipCenterLandingZone),
            requireView().findViewById(R.id.chipRightLandingZone)
        )

        setTextForLandingZoneChips()
        setLandingZoneChipClickListeners()
        // Restores a choice made before the view was recreated.
        if (selectedLandingZone != "")
            updateLandingZone()
    }

    /**
     * Pairs chips with names by index. If the list is shorter than the chip list, the extra chips
     * keep their layout text.
     */
    private fun setTextForLandingZoneChips() {
        landingZoneChips.forEachIndexed { index, chip ->
            if (index < landingZoneNames.size)
                chip.text = landingZoneNames[index]
        }
    }

    private fun setLandingZoneChipClickListeners() {
        val clickListener = View.OnClickListener { onLandingZoneClicked(it) }
        requireView().findViewById<AppCompatCheckedTextView>(R.id.chipLeftLandingZone)
            .setOnClickListener(clickListener)
        requireView().findViewById<AppCompatCheckedTextView>(R.id.chipCenterLandingZone)
            .setOnClickListener(clickListener)
        requireView().findViewById<AppCompatCheckedTextView>(R.id.chipRightLandingZone)
            .setOnClickListener(clickListener)
    }

    private fun onLandingZoneClicked(view: View) {
        for (chip in landingZoneChips) {
            chip.isChecked = chip.id == view.id
            if (chip.id == view.id) {
                selectedLandingZone = chip.text.toString()
                updateLandingZone()
            }
        }
    }

    private fun updateLandingZone() {
        // Left, center and right map to 0, 1 and 2 when their labels come from the list. A chip
        // that kept its layout text gives -1.
        val position = landingZoneNames.indexOf(selectedLandingZone)
        requireView().findViewById<LandingZoneView>(R.id.landingZone).selectPosition(position)
    }

    /**
     * Returns false and shows a required-field toast until a zone has been tapped.
     */
    fun isInputDataValid(): Boolean {
        // landing zone must be selected
        if (selectedLandingZone.isEmpty()) {
            toast(
                requireContext().getString(
                    R.string.error_field_required,
                    requireContext().getString(R.string.select_landing_zone)
                )
            )
            return false
        }
        return true
    }

}
