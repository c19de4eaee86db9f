/*
 * Runs a three-page swing setup wizard in a ViewPager2 with swiping turned off, so only the Next
 * button and back presses move between pages, and currentItemPosition is kept in step with the
 * pager by hand. Page 0 picks the club and page 2 the name. Page 1 holds either the landing-zone
 * page or the ball-flight page, chosen by the mode switch and swapped in by rebuilding the
 * adapter. Each Next press validates the current page, and on the last page asks the view model to
 * create the model. The created model then opens calibration.
 */
package com.privaria.golfer.ui.swing_setup

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.navOptions
import androidx.viewpager2.widget.ViewPager2
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.data.models.TrainingUiModel
import com.privaria.golfer.ui.MainActivity
import com.privaria.golfer.ui.calibration.CalibrationFragment
import com.privaria.golfer.ui.swing_setup.pages.FragmentSwingClub
import com.privaria.golfer.ui.swing_setup.pages.FragmentSwingFlight
import com.privaria.golfer.ui.swing_setup.pages.FragmentSwingLandingZone
import com.privaria.golfer.ui.swing_setup.pages.FragmentSwingName
import com.privaria.golfer.utils.view.ModeSwitch
import org.koin.android.ext.android.inject

class SwingSetupFragment : BaseFragment(R.layout.fragment_swing_setup) {

    override val toolbarTitleRes: Int
        get() = R.string.swing_setup_title

    /**
     * Replaced whenever the mode switch changes the middle page, so it always refers to the
     * adapter currently set on the pager.
     */
    lateinit var adapter: SetupPageAdapter

    /**
     * Index of the visible page, from 0 to 2. Only Next and back move it, and it drives
     * validation, the step text and the switch visibility.
     */
    private var currentItemPosition = 0

    /**
     * Each page fragment is created once with this fragment, so the same instances and their
     * selections are reused when the adapter is rebuilt.
     */
    private val fragmentSwingName = FragmentSwingName()
    private val fragmentSwingClub = FragmentSwingClub()
    private val fragmentSwingFlight = FragmentSwingFlight()
    private val fragmentSwingLandingZone = FragmentSwingLandingZone()

    private val viewModel: SwingSetupViewModel by inject()
    /**
     * Stays "na" when there are no arguments or they lack handednessKey.
     */
    private var handedness: String = "na"
    private val handednessKey = "handednessKey"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            Log.e("RB","Arguments: "+requireArguments());
            handedness = requireArguments().getString(handednessKey, handedness)
        }
        baseViewModel = viewModel
        overwriteBackButton()
    }

    private fun overwriteBackButton() {
        // Registered with this fragment as lifecycle owner, so the callback goes away when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (currentItemPosition == 0)  {
                    // The callback is disabled before back is dispatched again, so it does not
                    // catch its own press and the activity's default back handling runs.
                    isEnabled = false
                    requireActivity().onBackPressed()
                }
                else
                    goBackToPreviousSwingSetupStep()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.setToolbarCancelVisibilityAndListener(true) {
            findNavController().popBackStack()
        }
        setupOnModelCreatedActionListener()

        setSwingOptionLists()

        setupViewPagerAndAdapter()

        setNextButtonListener()

        // Any switch change may swap the middle page. See modeListener.
        view.findViewById<ModeSwitch>(R.id.modeSwitch).isCheckedListeners.add { modeListener() }

        // Runs last so that on the first step it hides the toolbar cancel action that was made
        // visible just above.
        updateStepText()
    }



    private fun setupOnModelCreatedActionListener() {
        viewModel.onModelCreatedEvent.observe(viewLifecycleOwner, { model: TrainingUiModel? ->
            model?.let {
                findNavController().navigate(
                    R.id.toSwingModel,
                    CalibrationFragment.buildArgs(nextFragmentId = R.id.swingModelFragment, it),
                    navOptions {
                        popUpTo(R.id.swingCatalogFragment) {}
                    }
                )
            }
        })
    }

    private fun setupViewPagerAndAdapter() {
        // A limit of four on each side covers all three pages, so every page stays alive and keeps
        // its state while off screen.
        requireView().findViewById<ViewPager2>(R.id.viewPager).offscreenPageLimit = 4
        // The landing-zone page starts in the middle slot. Only changeSwingMode puts the flight
        // page there.
        val list = listOf(fragmentSwingClub, fragmentSwingLandingZone, fragmentSwingName)
        adapter = SetupPageAdapter(this, list)
            requireView().findViewById<ViewPager2>(R.id.viewPager)?.adapter = adapter
        // Swiping is off so the pager cannot move without currentItemPosition changing too.
        requireView().findViewById<ViewPager2>(R.id.viewPager)?.isUserInputEnabled = false
    }

    private fun setNextButtonListener() {
        requireView().findViewById<AppCompatButton>(R.id.btnNext).setOnClickListener {
            if(validateCurrentFragment()) {
                // The last page submits instead of advancing. Advanced and easy mode are opposite
                // readings of the same switch.
                if (currentItemPosition == 2) {
                    val isAdvancedMode = requireView().findViewById<ModeSwitch>(R.id.modeSwitch).isChecked
                    val isEasyMode = !requireView().findViewById<ModeSwitch>(R.id.modeSwitch).isChecked
                    // Both the landing-zone and the flight selections are sent in every case, next
                    // to the two mode flags.
                    viewModel.createSwingModel(fragmentSwingName.selectedSwingName,
                        fragmentSwingClub.selectedClub, isEasyMode, isAdvancedMode, fragmentSwingLandingZone.selectedLandingZone, fragmentSwingFlight.selectedBallFlight, fragmentSwingFlight.selectedModifier, handedness)
                } else {
                    // The pre-increment updates the counter first. From 0, for example, the pager
                    // goes to page 1 and the switch is then shown.
                    view?.findViewById<ViewPager2>(R.id.viewPager)?.setCurrentItem(++currentItemPosition)
                    toggleModeSwitchVisibility()
                    updateStepText()
                }
            }
        }
    }

    private fun setSwingOptionLists() {
        fragmentSwingName.existedSwingNameSet = viewModel.existedNameSet()
        fragmentSwingClub.setIronClubList(viewModel.ironList)
        fragmentSwingClub.setWoodClubList(viewModel.woodList)
        fragmentSwingClub.setWedgeClubList(viewModel.wedgeList)
        fragmentSwingClub.setHybridClubList(viewModel.hybridList)

        // Players who are neither right-handed nor unset get the flight and modifier lists in reverse order
        if (handedness == "right" || handedness == "na") {
            fragmentSwingFlight.setBallFlightNameSet(viewModel.ballFlights)
            fragmentSwingFlight.setFlightModifierNameSet(viewModel.ballFlightModifiers)
        } else {
            // asReversed passes reversed views of the view model's lists rather than reordering
            // those lists.
            fragmentSwingFlight.setBallFlightNameSet(viewModel.ballFlights.asReversed())
            fragmentSwingFlight.setFlightModifierNameSet(viewModel.ballFlightModifiers.asReversed())
        }
    }

    override fun onDestroyView() {
        (activity as? MainActivity)?.setToolbarCancelVisibilityAndListener(false, null)
        super.onDestroyView()
    }

    /**
     * Rebuilds the adapter with the given page in slot 1 and selects page 1 again without
     * animation, because the switch only acts while that page is showing.
     */
    private fun changeSwingMode(fragment: Fragment) {
        val list = listOf(fragmentSwingClub, fragment, fragmentSwingName)
        adapter = SetupPageAdapter(this, list)
        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = adapter
        requireView().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(1, false)
    }

    private fun validateCurrentFragment() : Boolean{
        return when (currentItemPosition) {
            0 -> fragmentSwingClub.isInputDataValid()
            1 -> {
                // On page 1 the switch decides which middle page is validated, matching the page
                // that changeSwingMode put in the pager.
                if (view?.findViewById<ModeSwitch>(R.id.modeSwitch)?.isChecked == true) fragmentSwingFlight.isInputDataValid() else
                    fragmentSwingLandingZone.isInputDataValid()
            }

            2 -> fragmentSwingName.isInputDataValid()

            else -> {
                // Any other position blocks advancing.
                false
            }
        }
    }

    private fun goBackToPreviousSwingSetupStep() {
        // This only runs when the position is above 0, so the pre-decrement never goes below 0.
        requireView().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(--currentItemPosition)
        toggleModeSwitchVisibility()
        updateStepText()
    }

    private fun updateStepText() {
        // For example, position 1 gives step 2 and progress 66, while position 2 gives 100 and the
        // final-step label on the button.
        val step = currentItemPosition + 1
        view?.findViewById<AppCompatTextView>(R.id.tvStepProgress)?.text = getString(R.string.step_progress_format, step)
        view?.findViewById<ProgressBar>(R.id.progressSwingSetup)?.progress = when (step) {
            2 -> 66
            3 -> 100
            else -> 33
        }

        val nextTextRes = if (step == 3) R.string.next_final_step else R.string.next
        view?.findViewById<AppCompatButton>(R.id.btnNext)?.setText(nextTextRes)

        (activity as? MainActivity)?.setToolbarCancelVisibility(currentItemPosition != 0)
    }

    private fun modeListener()
    {
        // Checks the pager's own current item, so switch changes on the other pages are ignored.
        if(view?.findViewById<ViewPager2>(R.id.viewPager)?.currentItem == 1) {
            if (view?.findViewById<ModeSwitch>(R.id.modeSwitch)?.isChecked == true) {
                changeSwingMode(fragmentSwingFlight)
            } else
                changeSwingMode(fragmentSwingLandingZone)
        }
    }

    private fun toggleModeSwitchVisibility() {
        view?.findViewById<ModeSwitch>(R.id.modeSwitch)?.apply {
            // The mode switch is shown only on the middle page, where it chooses between landing
            // zone and ball flight.
            visibility = (if (currentItemPosition == 1) View.VISIBLE else View.GONE)
        }
    }

}
