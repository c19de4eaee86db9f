/*
 * Lets the user pick where a swing's ball landed from a list of landing zones, starting at the
 * goal zone given in the arguments, and hands the choice back through a fragment result before
 * navigating back. The slider's selection drives both the landing zone drawing and the title text,
 * and confirming sends that title text. Skip, cancel and the back button all send a result marked
 * unconfirmed.
 */
package com.privaria.golfer.ui.landing_zone

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.setFragmentResult
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.ui.view.LandingZoneView
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.view.TextSlider

class LandingZoneFragment : BaseFragment(R.layout.fragment_landing_zone) {

    override val toolbarVisibility: Boolean
        get() = false
    private val sliderValues = Constants.landingZones
    /**
     * This is the same list as sliderValues, so a slider index maps straight to a title.
     */
    private val resultLandingZoneList = Constants.landingZones
    private var currentGoal: String = ""

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)

        val arguments = arguments
        val isFeedBackFragment = if (arguments != null) {
            currentGoal = arguments.getString(swingGoalBundleKey, "")
            arguments.getBoolean(isFeedBackScreen, false)
        } else {
            false
        }

        // indexOf gives -1 when the goal is empty or not in the list, and that -1 is passed to the
        // slider and the view unchanged.
        val currentItemIndex = sliderValues.indexOf(currentGoal)
        rootView.findViewById<TextSlider>(R.id.textSlider).setItems(sliderValues)
        rootView.findViewById<TextSlider>(R.id.textSlider).selectItem(currentItemIndex)
        rootView.findViewById<LandingZoneView>(R.id.landingZoneView).setGoalPosition(currentItemIndex)
        // In feedback mode the skip button reads as cancel, but its action is the same either way.
        rootView.findViewById<AppCompatButton>(R.id.btnSkip).text = if (isFeedBackFragment) {
            getString(R.string.cancel)
        } else {
            getString(R.string.skip_swing)
        }

        rootView.findViewById<AppCompatButton>(R.id.btnSkip).setOnClickListener {
            skipSwing()
        }

        rootView.findViewById<AppCompatButton>(R.id.btnConfirm).setOnClickListener {
            setFragmentResult(
                requestResultKey,
                Bundle().apply {
                    putBoolean(requestResultConfirmed, true)
                    // Sends the title text, which matches the slider only after a selection change
                    // has updated it.
                    putString(requestResult, requireView().findViewById<AppCompatTextView>(R.id.landingZoneTitle).text.toString())
                }
            )
            navigateBack()
        }

        // The callback is bound to the view lifecycle, so it goes away with the view, and back
        // counts as a skip.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                skipSwing()
            }
        })

        // Listen for slider changes
        rootView.findViewById<TextSlider>(R.id.textSlider).currentSelectedIndexListeners.add {
            onLandingZonePositionChanged(it)
        }
    }

    private fun onLandingZonePositionChanged(selectedPosition: Int) {
        val currentItemIndex = sliderValues.indexOf(currentGoal)
        // The view gets both the picked index and the goal index, and the title lookup throws if
        // the index is outside the list.
        requireView().findViewById<LandingZoneView>(R.id.landingZoneView).selectPosition(selectedPosition, currentItemIndex)
        requireView().findViewById<AppCompatTextView>(R.id.landingZoneTitle).text = resultLandingZoneList[selectedPosition]
    }

    private fun skipSwing() {
        setFragmentResult(
            requestResultKey,
            Bundle().apply {
                // No goal string is stored, so this result carries only the flag.
                putBoolean(requestResultConfirmed, false)
            }
        )
        navigateBack()
    }

    companion object{
        const val requestResultKey = "whereDidTheBallLandResult"
        const val requestResult = "lzResultGoal"
        const val requestResultConfirmed = "lzResultConfirmed"
        const val swingGoalBundleKey = "SwingLandingZoneGoalBundleKey"
        const val isFeedBackScreen = "isFeedBackScreenBundleKey"

        /**
         * Builds the arguments for this screen; isFeedBack defaults to false, which keeps the skip
         * label.
         */
        fun buildArgs(
            swingGoal: String,
            isFeedBack: Boolean = false
        ) = Bundle().apply {
            putString(swingGoalBundleKey, swingGoal)
            putBoolean(isFeedBackScreen, isFeedBack)
        }
    }
}
