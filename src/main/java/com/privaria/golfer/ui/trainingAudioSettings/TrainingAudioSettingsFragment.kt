/*
 * Shows switches for training audio options and a metronome interval picker, writes each change to
 * the injected view model, and reads the stored values back whenever the view is created.
 * onViewCreated collects the views that depend on the master toggle, loads the stored switch
 * states, attaches listeners, sets up the picker, and then hides or shows the dependent views to
 * match the master toggle. The good, bad and top feedback switches are linked. Tapping good clears
 * bad, and tapping bad clears good. Turning both off clears top. Top cannot be switched on while
 * good and bad are both off; trying it reverts the switch and shows a warning dialog.
 */
package com.privaria.golfer.ui.trainingAudioSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.utils.view.CtrlDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import org.koin.android.ext.android.inject

class TrainingAudioSettingsFragment :
    BaseFragment(R.layout.training_audio_fragment) {

    private val viewModel by inject<TrainingAudioSettingsViewModel>()

    // Predefined intervals for the picker
    private val metronomeIntervalLabels = arrayOf("1 sec", "3 sec", "5 sec", "10 sec", "15 sec", "30 sec", "45 sec", "60 sec")
    /**
     * Parallel to metronomeIntervalLabels: index i of one matches index i of the other, so a
     * picker index such as 3 maps to 10 seconds and the label "10 sec". Both arrays must keep the
     * same length and order.
     */
    private val metronomeIntervals = arrayOf(1, 3, 5, 10, 15, 30, 45, 60)

    /** A list of toggleable views used to hide or show the rest of the audio settings view. */
    private var toggleableVisibilityAudioSetting: Array<View>? = null

    // The following manages popup for top feedback descriptor warning
    private var topFeedbackWarningDialog: CtrlDialog? = null

    override val toolbarVisibility: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates the same layout passed to the BaseFragment constructor, with attachToRoot false
        // so the container does not receive the view twice.
        return inflater.inflate(
            R.layout.training_audio_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before checkIfTrainingAudioSettingsShouldBeShown. Otherwise the toggleable
        // array is still null and the visibility update does nothing.
        assignToggleableViews()
        // Switch states are assigned before any listener is attached, so loading them does not
        // write back to the view model or trigger the feedback resets.
        getStoredSettings()
        setupSwitchListeners()
        setupMetronomeIntervalPicker()
        // Needed because the master switch's stored state was set before its listener existed, so
        // the initial hide or show must be applied by hand.
        checkIfTrainingAudioSettingsShouldBeShown()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Collects every setting view except the master toggle, including the description and nine
     * dividers. The metronome picker is not in this list, so its visibility ignores the master
     * toggle. requireView is valid here because this runs from onViewCreated.
     */
    private fun assignToggleableViews() {
        // This will hide/show all audio settings that are not the main training audio toggle
        toggleableVisibilityAudioSetting = arrayOf(
            requireView().findViewById(R.id.trainingAudioTempo),
            requireView().findViewById(R.id.trainingAudioBackswing),
            requireView().findViewById(R.id.trainingAudioDownswing),
            requireView().findViewById(R.id.trainingAudioClubface),
            requireView().findViewById(R.id.trainingAudioClubpath),
            requireView().findViewById(R.id.trainingAudioModifierDescription),
            requireView().findViewById(R.id.trainingAudioGoodFeedback),
            requireView().findViewById(R.id.trainingAudioBadFeedback),
            requireView().findViewById(R.id.trainingAudioTopFeedback),
            requireView().findViewById(R.id.trainingAudioDividerView1),
            requireView().findViewById(R.id.trainingAudioDividerView2),
            requireView().findViewById(R.id.trainingAudioDividerView3),
            requireView().findViewById(R.id.trainingAudioDividerView4),
            requireView().findViewById(R.id.trainingAudioDividerView5),
            requireView().findViewById(R.id.trainingAudioDividerView6),
            requireView().findViewById(R.id.trainingAudioDividerView7),
            requireView().findViewById(R.id.trainingAudioDividerView8),
            requireView().findViewById(R.id.trainingAudioDividerView9)
        )
    }

    private fun setupSwitchListeners() {
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudio)
            .setOnCheckedChangeListener { _, isChecked ->
                viewModel.trainingAudioEnabled = isChecked
                // Re-applies visibility on every master toggle change, both by the user and in
                // code.
                checkIfTrainingAudioSettingsShouldBeShown()
            }
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioTempo)
            .setOnCheckedChangeListener { _, isChecked ->
                viewModel.tempoAudioEnabled = isChecked
            }
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioBackswing)
            .setOnCheckedChangeListener { _, isChecked ->
                viewModel.backswingAudioEnabled = isChecked
            }
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioDownswing)
            .setOnCheckedChangeListener { _, isChecked ->
                viewModel.downswingAudioEnabled = isChecked
            }
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioClubface)
            .setOnCheckedChangeListener { _, isChecked ->
                viewModel.clubfaceAudioEnabled = isChecked
            }
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioClubpath)
            .setOnCheckedChangeListener { _, isChecked ->
                viewModel.clubPathAudioEnabled = isChecked
            }
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioGoodFeedback)
            .setOnCheckedChangeListener { _, isChecked ->
                viewModel.onlyGoodFeedbackAudioEnabled = isChecked
                // If good has just gone off and bad is also off, top feedback is cleared.
                resetOnlyTopFeedback()
            }
        // The click listener fires only on taps and runs after the toggle, so the checked-change
        // listener above has already run. Example: good off and bad on; a tap sets good on and
        // stores true; resetOnlyTopFeedback keeps top because good is on; this listener then turns
        // bad off, and bad's checked listener stores false.
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioGoodFeedback)
            .setOnClickListener {
                resetOnlyBadFeedback()
            }
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioBadFeedback)
            .setOnCheckedChangeListener { _, isChecked ->
                viewModel.onlyBadFeedbackAudioEnabled = isChecked
                resetOnlyTopFeedback()
            }
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioBadFeedback)
            .setOnClickListener {
                resetOnlyGoodFeedback()
            }
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioTopFeedback)
            .setOnCheckedChangeListener { _, isChecked ->
                viewModel.onlyTopFeedbackAudioEnabled = isChecked
            }
        // By the time this runs, top has already toggled on. Setting it back to false fires its
        // checked listener, which stores false in the view model before the dialog appears.
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioTopFeedback)
            .setOnClickListener {
                /** Can't use top feedback without good or bad feedback */
                if (!requireView().findViewById<SwitchMaterial>(R.id.trainingAudioBadFeedback).isChecked
                    && !requireView().findViewById<SwitchMaterial>(R.id.trainingAudioGoodFeedback).isChecked
                ) {
                    requireView().findViewById<SwitchMaterial>(R.id.trainingAudioTopFeedback).isChecked = false
                    /** Present a dialog that explains feedback_type is needed for top_feedback */
                    showTopFeedbackWarningDialog()
                }
            }
    }

    private fun getStoredSettings() {
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudio)
            .isChecked = viewModel.trainingAudioEnabled
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioTempo)
            .isChecked = viewModel.tempoAudioEnabled
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioBackswing)
            .isChecked = viewModel.backswingAudioEnabled
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioDownswing)
            .isChecked = viewModel.downswingAudioEnabled
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioClubface)
            .isChecked = viewModel.clubfaceAudioEnabled
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioClubpath)
            .isChecked = viewModel.clubPathAudioEnabled
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioGoodFeedback)
            .isChecked = viewModel.onlyGoodFeedbackAudioEnabled
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioBadFeedback)
            .isChecked = viewModel.onlyBadFeedbackAudioEnabled
        requireView().findViewById<SwitchMaterial>(R.id.trainingAudioTopFeedback)
            .isChecked = viewModel.onlyTopFeedbackAudioEnabled
    }

    /**
     * Uses view? rather than requireView, so with no view the picker is simply left unconfigured.
     */
    private fun setupMetronomeIntervalPicker() {
        val picker = view?.findViewById<NumberPicker>(R.id.metronomeIntervalPicker)

        picker?.apply {
            minValue = 0
            maxValue = metronomeIntervalLabels.size - 1
            // Converts the stored seconds to a picker index; for example, 30 becomes 5. indexOf
            // returns -1 for a stored value that is not in the list.
            value = metronomeIntervals.indexOf(viewModel.metronomeInterval)
            // NumberPicker needs at least maxValue - minValue + 1 displayed values, which is 8
            // here, so the labels array must not be shorter than the range.
            displayedValues = metronomeIntervalLabels
            wrapSelectorWheel = true
            // newVal is an index, not seconds; for example, index 7 stores 60.
            setOnValueChangedListener { _, _, newVal ->
                viewModel.metronomeInterval = metronomeIntervals[newVal]
            }
        }
    }

    private fun checkIfTrainingAudioSettingsShouldBeShown() {
        // Hide the basic audio settings if toggle is false, show otherwise
        setAudioSettingVisibility(!viewModel.trainingAudioEnabled)
    }

    /**
     * Hidden views use GONE rather than INVISIBLE, so they take no layout space while training
     * audio is off.
     */
    private fun setAudioSettingVisibility(shouldHide: Boolean) {
        toggleableVisibilityAudioSetting?.forEach {
            it.visibility = if (shouldHide) View.GONE else View.VISIBLE
        }
    }

    /**
     * Setting isChecked false here also fires bad's checked listener, which writes false again and
     * runs resetOnlyTopFeedback.
     */
    private fun resetOnlyBadFeedback() {
        if (requireView().findViewById<SwitchMaterial>(R.id.trainingAudioBadFeedback).isChecked) {
            viewModel.onlyBadFeedbackAudioEnabled = false
            requireView().findViewById<SwitchMaterial>(R.id.trainingAudioBadFeedback).isChecked = false
        }
    }

    /**
     * Mirror of resetOnlyBadFeedback for the good switch, called when bad is tapped.
     */
    private fun resetOnlyGoodFeedback() {
        if (requireView().findViewById<SwitchMaterial>(R.id.trainingAudioGoodFeedback).isChecked) {
            viewModel.onlyGoodFeedbackAudioEnabled = false
            requireView().findViewById<SwitchMaterial>(R.id.trainingAudioGoodFeedback).isChecked = false
        }
    }

    /**
     * Keeps the rule that top feedback needs good or bad feedback. It reads the switches, not the
     * view model, so it must run after the triggering switch has toggled.
     */
    private fun resetOnlyTopFeedback() {
        if (!requireView().findViewById<SwitchMaterial>(R.id.trainingAudioGoodFeedback).isChecked
            && !requireView().findViewById<SwitchMaterial>(R.id.trainingAudioBadFeedback).isChecked
        ) {
            viewModel.onlyTopFeedbackAudioEnabled = false
            requireView().findViewById<SwitchMaterial>(R.id.trainingAudioTopFeedback).isChecked = false
        }
    }

    private fun showTopFeedbackWarningDialog() {
        // Repeated taps on top while both feedback types are off would otherwise stack a new
        // dialog over one that is already showing.
        if (topFeedbackWarningDialog?.isShowing == true) return

        topFeedbackWarningDialog = CtrlDialog(
            context = requireContext(),
            titleResId = R.string.alert_good_or_bad_feedback_needed_title,
            messageResId = R.string.alert_good_or_bad_feedback_needed,
            confirmButtonResId = R.string.btn_ok
        ).apply { setCancelable(false) }
        topFeedbackWarningDialog?.show()
    }
}
