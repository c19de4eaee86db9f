/*
 * Shows the live feedback screen for one training session. Swing events from PublisherOwn drive
 * it: a found peak shows the processing status, a found swing bumps the counter and keeps its id,
 * and a feedback map fills the tempo ring, the tempo, club face and club path cards, the summary
 * icons and the audio feedback. After a swing, the add-to-model button opens a ball-flight or
 * landing-zone label screen. Their fragment results either publish a matching swing or attach
 * labels to the stored swing id. Sensor loss and Bluetooth or location loss send the user back to
 * the sensor list.
 */
package com.privaria.golfer.ui.swing_training

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import androidx.navigation.navOptions
import com.privaria.golfer.R
import com.privaria.golfer.PublisherOwn
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.data.models.TrainingUiModel
import com.privaria.golfer.safeUnregReceiver
import com.privaria.golfer.sensors.SwingProcessor.RatioResult
import com.privaria.golfer.services.SensorInteractionService
import com.privaria.golfer.ui.ball_flight.BallFlightFragment
import com.privaria.golfer.ui.landing_zone.LandingZoneFragment
import com.privaria.golfer.ui.sensorList.SensorHostActivity
import com.privaria.golfer.ui.view.ClubFaceCardView
import com.privaria.golfer.ui.view.ClubPathCardView
import com.privaria.golfer.ui.view.MetronomeCardView
import com.privaria.golfer.ui.view.TempoCardView
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.FeedbackConstants.ClubPathResult
import com.privaria.golfer.utils.FeedbackConstants.ClubfaceResult
import com.privaria.golfer.utils.FeedbackConstants.FeedbackProcessingResult
import com.privaria.golfer.utils.FeedbackConstants.TempoResult
import com.privaria.golfer.utils.FeedbackConstants.TempoType
import com.privaria.golfer.utils.Utils
import com.privaria.golfer.utils.view.TripleProgress
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.android.ext.android.inject
import java.util.Locale

/**
 * The host activity must be a SensorHostActivity, because onCreate casts to it and registers this
 * fragment as its interruption listener.
 */
class SwingTrainingFragment(): BaseFragment(R.layout.fragment_swing_training),
    SensorHostActivity.InterruptionListener {

    /**
     * Swings counted in this fragment instance only; each didFindSwing event adds one, and the
     * total is passed to the session summary.
     */
    private var swingCount = 0

    private lateinit var sensorHostActivity: SensorHostActivity

    private var currentTraining: TrainingUiModel? = null
    /**
     * Id taken from the most recent didFindSwing event; sendSwingLabels needs it, and logs an
     * error instead of publishing while it is still null.
     */
    private var swingId: String? = null

    /**
     * Goal flight as the ball-flight screen expects it, for example "Push Fade" for modifier Push
     * and flight Fade, or just "Fade" when the modifier is empty or na.
     */
    private var currentFullFlight = ""

    /**
     * These five flags hold whether the matching part of the last swing met its goal; each is only
     * overwritten when its part appears in a feedback map, and all five go to the audio manager.
     */
    private var wasClubfaceGood = false
    private var wasClubPathGood = false
    private var wasDownswingGood = false
    private var wasBackswingGood = false
    private var wasTempoGood = false

    /**
     * Last feedback map received, kept so onResume can draw it again after returning from a label
     * screen.
     */
    private var lastSwingFeedbacks: Map<String, Any>? = null

    /**
     * Built once in initHelpButton and only shown or dismissed afterwards.
     */
    private var alertHelp: AlertDialog? = null

    private val currentSound = R.raw.beep

    private val viewModel: SwingTrainingViewModel by inject()

    /**
     * Created while the fragment is constructed, from the injected view model's shared storage,
     * and used only when sound feedback is enabled.
     */
    private var feedbackAudioManager = FeedbackAudioManager(viewModel.sharedStorage)

    companion object {
        const val currentTrainingKey = "currentTrainingKey"
        const val swingCountKey = "swingCountKey"

        // Bundle for the session summary; with a null training it stays empty, so the swing count
        // is not passed either.
        fun buildArgs(currentTraining: TrainingUiModel?, swingCount: Int): Bundle {
            return Bundle().apply {
                if (currentTraining != null) {
                    putSerializable(currentTrainingKey, currentTraining)
                    putInt(swingCountKey, swingCount)
                }
            }
        }
    }

    /**
     * Reads the training, subscribes to the swing streams on the main thread, hooks up the
     * label-screen results and the sensor receiver, then announces the screen with the training
     * id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays "na" when no training came in the arguments or the training has no id, and that
        // value is what didShowFeedbackScreen receives.
        var id = "na"
        arguments?.apply {
            (getSerializable("trainModelKey") as? TrainingUiModel)?.let {
                currentTraining = it
                // The modifier is put in front only when it carries a value, so a training with
                // goalModifier "na" and goalFlight "Draw" gives just "Draw".
                currentFullFlight = if (it.goalModifier.isNotEmpty() && !it.goalModifier.equals("na", ignoreCase = true)){
                     it.goalModifier + " " + it.goalFlight
                } else {
                    it.goalFlight
                }
                id = it.id ?: "na"
            }
        }
        // Each subscription goes into compositeDisposable, and errors are only printed, so a
        // failing event does not reach the handlers.
        compositeDisposable.add(PublisherOwn.didFindPeak.observeOn(AndroidSchedulers.mainThread())
            .subscribe( { onDidFindPeak() }, { error -> error.printStackTrace() }))
        compositeDisposable.add(PublisherOwn.didFindSwing.observeOn(AndroidSchedulers.mainThread())
            .subscribe( { onDidFindSwing(it) }, { error -> error.printStackTrace() }))
        compositeDisposable.add(PublisherOwn.didMissSwing.observeOn(AndroidSchedulers.mainThread())
            .subscribe( { onDidMissSwing() }, { error -> error.printStackTrace() }))
        compositeDisposable.add(PublisherOwn.didSendFeedback.observeOn(AndroidSchedulers.mainThread())
            .subscribe( { onDidSendFeedback(it) }, { error -> error.printStackTrace() }))
        // Throws ClassCastException if the fragment is hosted by any other activity.
        sensorHostActivity = activity as SensorHostActivity
        sensorHostActivity.setInterruptionListener(this)
        // Result of the ball-flight screen; "bfResultFatGoal" holds the flight as "<modifier>
        // <flight>" and is split apart before it is compared with the goal.
        setFragmentResultListener("howDidTheBallFlightResult") { _, bundle ->
            val confirmed = bundle.getBoolean("bfResultConfirmed", false)
            if (confirmed) {
                val receivedBallFlight = bundle.getString("bfResultFatGoal") ?: ""
                val (receivedFlight, receivedModifier) = getBallFlightAndModifierFromString(receivedBallFlight)
                val receivedFatOrThin = bundle.getString("bfResultFatThin") ?: "na"
                val receivedHeelOrToe = bundle.getString("bfResultHeelToe") ?: "na"
                // A swing that matches the goal flight and modifier and is centred on both contact
                // axes is added to the model and gets no labels. For example, goal Fade with
                // modifier na and a result of "Fade", Center, Center: the parsed pair ("Fade",
                // "na") equals the goal, so only didAddSwingToModel fires.
                if (currentTraining?.goalFlight == receivedFlight &&
                    currentTraining?.goalModifier == receivedModifier &&
                    receivedFatOrThin == "Center" &&
                    receivedHeelOrToe == "Center") {
                    PublisherOwn.didAddSwingToModel.onNext(1)
                    hideGoalSummaryView()
                    // Leaves the listener early, so hideGoalSummaryView runs here and not again at
                    // the end.
                    return@setFragmentResultListener
                }
                // Any mismatch attaches the user's chosen flight and contact labels to the last
                // swing; the landing zone is "na" because this screen does not ask for it.
                sendSwingLabels(
                    selectedContactModifier = receivedFatOrThin,
                    selectedCenteredModifier = receivedHeelOrToe,
                    selectedFlight = receivedFlight,
                    selectedFlightModifier = receivedModifier,
                    selectedLandingZone = "na")
            }
            // Also runs when the screen was not confirmed, so the live values replace the goal
            // summary either way.
            hideGoalSummaryView()
        }
        // Result of the landing-zone screen; an exact match with the goal zone adds the swing to
        // the model, and any other zone is sent as a label with every flight field set to "na".
        setFragmentResultListener("whereDidTheBallLandResult") { _, bundle ->
            val confirmed = bundle.getBoolean("lzResultConfirmed", false)
            if (confirmed) {
                val receivedLandingZone = bundle.getString("lzResultGoal") ?: "na"
                if (currentTraining?.goalLandingZone == receivedLandingZone){
                    PublisherOwn.didAddSwingToModel.onNext(1)
                } else {
                    sendSwingLabels(
                        selectedContactModifier = "na",
                        selectedCenteredModifier = "na",
                        selectedFlight = "na",
                        selectedFlightModifier = "na",
                        selectedLandingZone = receivedLandingZone)
                }
            }
            hideGoalSummaryView()
        }
        // Listens for sensor connection loss while this screen exists, also while a label screen
        // covers it; it is removed in onDestroy through safeUnregReceiver.
        val filter = SensorInteractionService.intentFilter
        requireActivity().registerReceiver(sensorReceiver, filter)
        // Published last, after the subscriptions above exist.
        PublisherOwn.didShowFeedbackScreen.onNext(id)

    }

    /**
     * Redraws the stored feedback, which enables the add button, and then disables it again, so
     * after coming back from a label screen the button stays off until a new feedback event
     * arrives.
     */
    override fun onResume() {
        super.onResume()
        showLastSwingFeedback()
        disableAddToCurrentModelButton()
    }

    /**
     * The order matters: the title, buttons and goal views need the view, and the left-handed flip
     * needs the training read in onCreate.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setSwingTitleAndCount()
        initFinishTrainingButton()
        initAddToCurrentModelButton()
        initHelpButton()
        setInitialValues()
        flipImagesForLeftHandedUser()
        setMenuButton()
    }

    private fun setMenuButton() {
        requireView().findViewById<AppCompatImageView>(R.id.ivDrawerMenu).setOnClickListener {
            requireActivity().findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START)
        }
    }

    /**
     * Only GATT disconnect and failed connection state are handled; every other sensor action is
     * ignored.
     */
    private val sensorReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            intent.action?.let { action ->
                when (SensorInteractionService.Action[action]) {
                    SensorInteractionService.Action.GATT_DISCONNECTED,
                    SensorInteractionService.Action.GATT_CONNECTION_STATE_FAILED -> {
                        // Shows the activity's connection-failed dialog, whose callback leaves for
                        // the sensor list.
                        sensorHostActivity.showConnectionFailedDialog {
                            navigateToSensorList()
                        }
                    }
                    else -> { }
                }
            }
        }
    }

    /**
     * The summary icons are only meaningful after a swing, so they are hidden while the goal
     * summary is shown.
     */
    private fun hideSummaryIcons() {
        requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceSummaryImage).visibility = View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceSummaryImageBackground).visibility = View.GONE

        requireView().findViewById<AppCompatImageView>(R.id.ivClubPathSummaryImage).visibility = View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.ivClubPathSummaryImageBackground).visibility = View.GONE
    }

    private fun showSummaryIcons() {
        requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceSummaryImage).visibility = View.VISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceSummaryImageBackground).visibility = View.VISIBLE

        requireView().findViewById<AppCompatImageView>(R.id.ivClubPathSummaryImage).visibility = View.VISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.ivClubPathSummaryImageBackground).visibility = View.VISIBLE
    }

    /**
     * A green circle marks a part that met its goal and a red one a part that missed.
     */
    private fun colorSummaryIcon(iconBackgroundView: AppCompatImageView, shouldHighlight: Boolean) {
        if (shouldHighlight) {
            iconBackgroundView.setImageResource(R.drawable.bg_button_circle)
        } else {
            iconBackgroundView.setImageResource(R.drawable.bg_button_red)
        }
    }

    /**
     * Sets the club face summary icon from the feedback string; the goal face follows the goal
     * modifier, Pull meaning closed, Push meaning open, and anything else meaning square.
     */
    private fun updateClubfaceSummaryIcon(lastSwingClubFaceResult: String?) {
        currentTraining?.let { training ->
            val idealClubfaceForHandedness =
                when (training.goalModifier) {
                    "Pull" ->  ClubfaceResult.CLOSED
                    "Push" ->  ClubfaceResult.OPEN
                    else ->  ClubfaceResult.SQUARE
                }

            // Any string other than the three known feedback constants, including null, leaves the
            // icon and wasClubfaceGood unchanged.
            when (lastSwingClubFaceResult) {
                Constants.goodClubfaceFeedback -> {
                    requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceSummaryImage).setImageResource(idealClubfaceForHandedness.thumbImageRes)
                    val iconBackgroundView: AppCompatImageView = requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceSummaryImageBackground)
                    colorSummaryIcon(iconBackgroundView, true)
                    wasClubfaceGood = true
                }
                // Too closed shows a face one step off the goal: with a square goal it shows the
                // open thumbnail, with an open goal the open one, and with a closed goal the
                // square one.
                Constants.closedClubfaceFeedback -> { //too closed = red
                    when (idealClubfaceForHandedness) {
                        ClubfaceResult.SQUARE -> {
                            requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceSummaryImage).setImageResource(ClubfaceResult.OPEN.thumbImageRes)
                        }
                        ClubfaceResult.OPEN -> {
                            requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceSummaryImage).setImageResource(ClubfaceResult.OPEN.thumbImageRes)
                        }
                        ClubfaceResult.CLOSED -> {
                            requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceSummaryImage).setImageResource(ClubfaceResult.SQUARE.thumbImageRes)
                        }
                        else -> { }
                    }
                    val iconBackgroundView: AppCompatImageView = requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceSummaryImageBackground)
                    colorSummaryIcon(iconBackgroundView, false)
                    wasClubfaceGood = false
                }
                // Too open: a square goal shows the closed thumbnail, an open goal the square one,
                // and a closed goal the closed one.
                Constants.openClubfaceFeedback -> { //too open = red
                    when (idealClubfaceForHandedness) {
                        ClubfaceResult.SQUARE -> {
                            requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceSummaryImage).setImageResource(ClubfaceResult.CLOSED.thumbImageRes)
                        }
                        ClubfaceResult.OPEN -> {
                            requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceSummaryImage).setImageResource(ClubfaceResult.SQUARE.thumbImageRes)
                        }
                        ClubfaceResult.CLOSED -> {
                            requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceSummaryImage).setImageResource(ClubfaceResult.CLOSED.thumbImageRes)
                        }
                        else -> { }
                    }
                    val iconBackgroundView: AppCompatImageView = requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceSummaryImageBackground)
                    colorSummaryIcon(iconBackgroundView, false)
                    wasClubfaceGood = false
                }
            }
        }
    }

    /**
     * Sets the club path summary icon from the feedback string, working out the goal path from the
     * goal flight and modifier with the same table as setClubPathGoal's advanced mode, whatever
     * the training mode.
     */
    private fun updateClubPathSummaryIcon(lastSwingClubPathResult: String?) {
        currentTraining?.let { training ->
            val idealClubPath =
                when (training.goalFlight) {
                    "Fade" -> {
                        if (training.goalModifier == "Push") {
                            ClubPathResult.STRAIGHT
                        } else {
                            ClubPathResult.CLOSED
                        }
                    }
                    "Straight" -> {
                        if (training.goalModifier == "Pull") {
                            ClubPathResult.CLOSED
                        } else {
                            ClubPathResult.STRAIGHT
                        }
                    }
                    else -> {
                        if (training.goalModifier == "Pull") {
                            ClubPathResult.STRAIGHT
                        } else {
                            ClubPathResult.OPEN
                        }
                    }
                }

            // An in-to-out swing always shows the closed path thumbnail and an out-to-in swing the
            // open one, whatever the goal; unknown strings change nothing.
            when (lastSwingClubPathResult) {
                Constants.goodClubpathFeedback -> {
                    requireView().findViewById<AppCompatImageView>(R.id.ivClubPathSummaryImage).setImageResource(idealClubPath.thumbImageRes)
                    val iconBackgroundView: AppCompatImageView = requireView().findViewById<AppCompatImageView>(R.id.ivClubPathSummaryImageBackground)
                    colorSummaryIcon(iconBackgroundView, true)
                    wasClubPathGood = true
                }
                Constants.swingInToOutFeedback -> {
                    requireView().findViewById<AppCompatImageView>(R.id.ivClubPathSummaryImage).setImageResource(ClubPathResult.CLOSED.thumbImageRes)
                    val iconBackgroundView: AppCompatImageView = requireView().findViewById<AppCompatImageView>(R.id.ivClubPathSummaryImageBackground)
                    colorSummaryIcon(iconBackgroundView, false)
                    wasClubPathGood = false
                }
                Constants.swingOutToInFeedback -> {
                    requireView().findViewById<AppCompatImageView>(R.id.ivClubPathSummaryImage).setImageResource(ClubPathResult.OPEN.thumbImageRes)
                    val iconBackgroundView: AppCompatImageView = requireView().findViewById<AppCompatImageView>(R.id.ivClubPathSummaryImageBackground)
                    colorSummaryIcon(iconBackgroundView, false)
                    wasClubPathGood = false
                }
            }
        }
    }

    /**
     * The count comes from swingCount, which is 0 on a new instance and only changes through
     * didFindSwing.
     */
    private fun setSwingTitleAndCount() {
        currentTraining?.let { training ->
            requireView().findViewById<AppCompatTextView>(R.id.title)
                .text = with(Utils) { training.trainingName.capitalizeEachWord() }
        }
        requireView().findViewById<TextView>(R.id.tvSessionSwingCount).text = swingCount.toString()
    }

    /**
     * Replays the stored map through the same handler that received it, so the cards, icons and
     * flags are restored from it.
     */
    private fun showLastSwingFeedback() {
        lastSwingFeedbacks?.let { onDidSendFeedback(it) }
    }

    private fun initFinishTrainingButton() {
        requireView().findViewById<TextView>(R.id.tvFinishTraining).setOnClickListener { navigateToSessionSummary() }
    }

    /**
     * The button starts disabled; it is enabled once a feedback event arrives.
     */
    private fun initAddToCurrentModelButton() {
        disableAddToCurrentModelButton()
        requireView().findViewById<AppCompatButton>(R.id.btnAddToCurrentModel).setOnClickListener {
            showHowDidTheBallFly()
        }
    }

    /**
     * The enabled and disabled states change only the background and the clickable flag, not the
     * listener.
     */
    private fun enableAddToCurrentModelButton() {
        requireView().findViewById<AppCompatButton>(R.id.btnAddToCurrentModel).setBackgroundResource(R.drawable.bg_button_connect_google)
        requireView().findViewById<AppCompatButton>(R.id.btnAddToCurrentModel).isClickable = true
    }

    private fun disableAddToCurrentModelButton() {
        requireView().findViewById<AppCompatButton>(R.id.btnAddToCurrentModel).setBackgroundResource(R.drawable.bg_button_disabled)
        requireView().findViewById<AppCompatButton>(R.id.btnAddToCurrentModel).isClickable = false
    }

    /**
     * The dialog view is inflated without a parent, and both its close icon and its button only
     * dismiss the dialog.
     */
    private fun initHelpButton() {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.layout_help, null, false)
        val onCloseClickListener = View.OnClickListener {
            alertHelp?.dismiss()
        }
        view.findViewById<AppCompatImageView>(R.id.closeImage)
            .setOnClickListener(onCloseClickListener)
        view.findViewById<AppCompatButton>(R.id.btnImproveBaseline)
            .setOnClickListener(onCloseClickListener)
        alertHelp = AlertDialog.Builder(requireContext()).setView(view).create()
        requireView().findViewById<AppCompatImageView>(R.id.ivHelp).setOnClickListener {
            alertHelp?.show()
        }
    }

    /**
     * Shows the goals before any swing. When no training came in the arguments, a model built from
     * fixed values is used instead so the goal views are still filled.
     */
    private fun setInitialValues() {
        val current = currentTraining ?: TrainingUiModel("", true, false, "na", "na", "na", 0, "")
        showGoalSummaryView()
        setBigTempoRingInitialState()
        setTempoGoals(current)
        setClubfaceGoal(current.goalModifier)
        setClubPathGoal(current)
        setupMetronome(current)
    }

    private fun showGoalSummaryView() {
        requireView().findViewById<LinearLayout>(R.id.goalsContainer).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.containerValues).visibility = View.GONE
        hideSummaryIcons()
    }

    /**
     * All three rings start empty until the first successful feedback sets their progress.
     */
    private fun setBigTempoRingInitialState() {
        requireView().findViewById<TripleProgress>(R.id.trainingProgressView).firstProgress = 0f
        requireView().findViewById<TripleProgress>(R.id.trainingProgressView).secondProgress = 0f
        requireView().findViewById<TripleProgress>(R.id.trainingProgressView).thirdProgress = 0f
    }

    /**
     * Uses Locale.US so the goal values always show a dot as the decimal separator, whatever the
     * device language.
     */
    private fun setTempoGoals(training: TrainingUiModel) {
        val tempoValue = training.tempoValue
        val backSwingValue = training.backSwingValue
        val downSwingValue = training.downSwingValue
        requireView().findViewById<AppCompatTextView>(R.id.tvTempoGoal).text = String.format(Locale.US, getString(R.string.float_format), tempoValue)
        requireView().findViewById<AppCompatTextView>(R.id.tvBackswingGoal).text = String.format(Locale.US, getString(R.string.float_format), backSwingValue)
        requireView().findViewById<AppCompatTextView>(R.id.tvDownswingGoal).text = String.format(Locale.US, getString(R.string.float_format), downSwingValue)
    }

    /**
     * Same modifier mapping as updateClubfaceSummaryIcon: Pull gives closed, Push gives open, and
     * anything else gives square.
     */
    private fun setClubfaceGoal(goalFlightModifier: String) {
        val idealClubface =
            when (goalFlightModifier) {
                "Pull" -> ClubfaceResult.CLOSED
                "Push" -> ClubfaceResult.OPEN
                else -> ClubfaceResult.SQUARE
            }
        requireView().findViewById<AppCompatTextView>(R.id.tvClubFaceGoal).setText(idealClubface.rawValue)
        requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceGoalImage).setImageResource(idealClubface.thumbImageRes)
    }

    /**
     * Easy mode always aims for a straight path; advanced mode takes it from the goal flight and
     * modifier. For example, flight Straight with modifier Pull gives a closed path.
     */
    private fun setClubPathGoal(training: TrainingUiModel) {
        val idealClubPath =
            when {
                training.isEasyMode -> { ClubPathResult.STRAIGHT }

                training.isAdvancedMode -> {
                    when (training.goalFlight) {
                        "Fade" -> {
                            if (training.goalModifier == "Push") {
                                ClubPathResult.STRAIGHT
                            } else {
                                ClubPathResult.CLOSED
                            }
                        }
                        "Straight" -> {
                            if (training.goalModifier == "Pull") {
                                ClubPathResult.CLOSED
                            } else {
                                ClubPathResult.STRAIGHT
                            }
                        }
                        else -> {
                            if (training.goalModifier == "Pull") {
                                ClubPathResult.STRAIGHT
                            } else {
                                ClubPathResult.OPEN
                            }
                        }
                    }
                }
                else -> {
                    Log.e("ERROR", "Error: Invalid Training Mode initialized")
                    ClubPathResult.STRAIGHT
                }
            }

        requireView().findViewById<AppCompatTextView>(R.id.tvClubPathGoal).setText(idealClubPath.rawValue)
        requireView().findViewById<AppCompatImageView>(R.id.ivClubPathGoalImage).setImageResource(idealClubPath.thumbImageRes)
    }

    /**
     * The storage has to be set before the tempo values are passed in.
     */
    private fun setupMetronome(training: TrainingUiModel) {
        requireView().findViewById<MetronomeCardView>(R.id.metronomeCardView).sharedStorage = viewModel.sharedStorage
        requireView().findViewById<MetronomeCardView>(R.id.metronomeCardView).setMetronomeTempoValues(training.backSwingValue, training.downSwingValue)
    }

    // "<modifier> <flight>" is returned as (flight, modifier)
    private fun getBallFlightAndModifierFromString(ballFlight: String): Pair<String, String> {
        // Splits on single spaces and reads only the first two words. For example, "Push Fade"
        // gives ("Fade", "Push"), and "Fade" gives ("Fade", "na").
        val array = ballFlight.split(" ")
        return when {
            array.size > 1 -> {
                Pair(array[1], array[0])
            }
            array.isNotEmpty() -> {
                Pair(array.first(), "na")
            }
            else -> { Pair("na", "na") }
        }
    }

    /**
     * Easy-mode trainings ask only where the ball landed; other trainings ask for the full ball
     * flight, passing the goal flight and whether the player is right-handed.
     */
    private fun showHowDidTheBallFly() {
        if (currentTraining?.isEasyMode == true) {
            // When the goal landing zone is null, the navigation gets null arguments.
            navigateTo(R.id.toLandingZone, currentTraining?.goalLandingZone?.let { LandingZoneFragment.buildArgs(it, true)})
        } else {
            navigateTo(R.id.toBallFlight, BallFlightFragment.buildArgs(currentFullFlight, currentTraining?.handedness == Constants.Handedness.RIGHT, true))
        }

    }

    override val toolbarVisibility = false

    /**
     * Builds a new MediaPlayer for each beep and releases it in its completion listener, so
     * overlapping beeps each have their own player.
     */
    private fun playSoundIfEnabled() {
        if(viewModel.checkSoundIsEnabled()) {
            val mediaPlayer: MediaPlayer = MediaPlayer.create(requireContext(), currentSound)
            mediaPlayer.start() // no need to call prepare(); create() does that for you
            mediaPlayer.isLooping = false
            mediaPlayer.setOnCompletionListener {
                it.release()
            }
        }
    }

    /**
     * Vibrates for 150 ms; from Android O on, a one-shot effect with amplitude 5 is used.
     */
    private fun vibrateIfEnabled() {
        if (viewModel.checkVibrationIsEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(
                    VibrationEffect.createOneShot(150, 5)
                )
            } else {
                (context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(150)
            }
        }
    }


    /**
     * A detected peak means a swing is being analysed, so the ring shows the processing status
     * until didFindSwing or didMissSwing resets it.
     */
    private fun onDidFindPeak() {
        requireView().findViewById<TripleProgress>(R.id.trainingProgressView).setStatusText(TripleProgress.StatusText.PROCESS_SWING)
    }

    /**
     * A swing without a string id in its map keeps the previous swingId, so labels from the next
     * label screen would go to that older swing.
     */
    private fun onDidFindSwing(userInfoMap: Map<*, *>?) {
        swingCount++
        requireView().findViewById<TextView>(R.id.tvSessionSwingCount).text = swingCount.toString()
        (userInfoMap?.get("id") as? String)?.let { swingId = it }
        requireView().findViewById<TripleProgress>(R.id.trainingProgressView).setStatusText(TripleProgress.StatusText.TAKE_SWING)
        playSoundIfEnabled()
        // Vibration feedback is only tried from Android Q on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vibrateIfEnabled()
        }
    }


    /**
     * Handles one swing's feedback map. The map is stored and the add button enabled before the
     * processing result is checked, so even a failed result can be labelled and is replayed on
     * resume. Only SUCCESS updates the views.
     */
    private fun onDidSendFeedback(userInfoMap: Map<String, Any>?) {
        userInfoMap?.let { infoMap ->
            enableAddToCurrentModelButton()
            lastSwingFeedbacks = infoMap
            // A missing or wrongly typed processing result ends the handler here.
            val swingProcessingResult = infoMap["processingResult"] as? FeedbackProcessingResult ?: return
            when (swingProcessingResult) {
                FeedbackProcessingResult.SUCCESS -> {
                    hideGoalSummaryView()
                    // Each tempo block returns from the whole handler when its ideal, result or
                    // tempo result is missing or of the wrong type, so later cards and the audio
                    // are skipped for that swing; a missing block only makes its ratio 0.0.
                    val backswingRatio: Double = (infoMap["detailedBackSwingFeedback"] as? HashMap<String, Any?>)?.let { backswingFeedback ->
                        val idealBackSwing = backswingFeedback["ideal"] as? Double ?: return
                        val backSwingValue = backswingFeedback["result"] as? Double ?: return
                        val backSwingResult = infoMap["backSwing"] as? TempoResult ?: return
                        requireView().findViewById<TempoCardView>(R.id.tempoCard).setIdealTempoValues(TempoType.BACKSWING, idealBackSwing)
                        requireView().findViewById<TempoCardView>(R.id.tempoCard).updateLastTempo(TempoType.BACKSWING, idealBackSwing, backSwingValue, backSwingResult, null)
                        styleBigRing(tempoResult = backSwingResult, ratioWasGood = false, tempoType = TempoType.BACKSWING)
                        // Ratio of measured to ideal time. For example, 0.9 against an ideal of
                        // 0.75 gives 1.2, which is passed on to the big ring.
                        backSwingValue / idealBackSwing
                    } ?: 0.0

                    val downswingRatio: Double = (infoMap["detailedDownSwingFeedback"] as? HashMap<String, Any?>)?.let {
                        val idealDownSwing = it["ideal"] as? Double ?: return
                        val downSwingValue = it["result"] as? Double ?: return
                        val downSwingResult = infoMap["downSwing"] as? TempoResult ?: return
                        requireView().findViewById<TempoCardView>(R.id.tempoCard).setIdealTempoValues(TempoType.DOWNSWING, idealDownSwing)
                        requireView().findViewById<TempoCardView>(R.id.tempoCard).updateLastTempo(TempoType.DOWNSWING, idealDownSwing, downSwingValue, downSwingResult, null)
                        styleBigRing(tempoResult = downSwingResult, ratioWasGood = false, tempoType = TempoType.DOWNSWING)
                        downSwingValue / idealDownSwing
                    } ?: 0.0

                    (infoMap["ratio"] as? RatioResult)?.let {
                        requireView().findViewById<TempoCardView>(R.id.tempoCard).setIdealTempoValues(TempoType.RATIO, it.idealRatio)
                        requireView().findViewById<TempoCardView>(R.id.tempoCard).updateLastTempo(TempoType.RATIO, it.idealRatio, it.ratio, null, it.good)
                        // The first value is the tempo ratio over its ideal; the two swing ratios
                        // come after it, downswing before backswing.
                        requireView().findViewById<TripleProgress>(R.id.trainingProgressView).setProgress(it.ratio / it.idealRatio, downswingRatio, backswingRatio)
                        styleBigRing(ratioWasGood = it.good, tempoType = TempoType.RATIO)
                    }
                    (infoMap["clubPath"] as? String)?.let { clubPath ->
                        currentTraining?.let { training ->
                            requireView().findViewById<ClubPathCardView>(R.id.clubPathCard).setIdealClubPath(training)
                        }
                        requireView().findViewById<ClubPathCardView>(R.id.clubPathCard).updateLastClubPath(clubPath)
                        updateClubPathSummaryIcon(clubPath)
                    }

                    (infoMap["clubface"] as? String)?.let { clubface ->
                        currentTraining?.let { training ->
                            requireView().findViewById<ClubFaceCardView>(R.id.clubFaceCard).setIdealClubFace(training.goalModifier)}
                        requireView().findViewById<ClubFaceCardView>(R.id.clubFaceCard).updateLastClubFace(clubface)
                        updateClubfaceSummaryIcon(clubface)
                    }

                    // Runs after all cards and flags were updated above, so the audio gets this
                    // swing's results.
                    sendFeedbackLabelsToAudioManager()
                }
                else -> { /* Do nothing */ }
            }
        }
    }

    /**
     * Reads every result back from the three cards and passes them with the five good flags; does
     * nothing when sound is off or the fragment has no context.
     */
    private fun sendFeedbackLabelsToAudioManager() {
        if (viewModel.checkSoundIsEnabled()) {
            val tempo = requireView().findViewById<TempoCardView>(R.id.tempoCard).getTempoResult()
            val backSwing = requireView().findViewById<TempoCardView>(R.id.tempoCard).getBackswingResult()
            val downSwing = requireView().findViewById<TempoCardView>(R.id.tempoCard).getDownswingResult()
            val clubface = requireView().findViewById<ClubFaceCardView>(R.id.clubFaceCard).getClubfaceResult()
            val clubPath = requireView().findViewById<ClubPathCardView>(R.id.clubPathCard).getClubPathResult()
            context?.let {
                feedbackAudioManager.getAllAudioFeedbackAndPlay(
                    context = it,
                    tempoFeedback = tempo,
                    backswingFeedback = backSwing,
                    downswingFeedback = downSwing,
                    clubFaceFeedback = clubface,
                    clubPathFeedback = clubPath,
                    wasTempoGood = wasTempoGood,
                    wasBackswingGood = wasBackswingGood,
                    wasDownswingGood = wasDownswingGood,
                    wasClubfaceGood = wasClubfaceGood,
                    wasClubpathGood = wasClubPathGood)
            }
        }
    }

    /**
     * Swaps the goal summary for the live values and shows the summary icons; showGoalSummaryView
     * does the reverse.
     */
    private fun hideGoalSummaryView() {
        requireView().findViewById<LinearLayout>(R.id.goalsContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.containerValues).visibility = View.VISIBLE
        showSummaryIcons()
    }

    /**
     * Colors one ring and sets its flag: RATIO is the first ring and wasTempoGood, BACKSWING the
     * second and wasBackswingGood, DOWNSWING the third and wasDownswingGood. Callers pass either a
     * tempo result or a ratio flag, so the defaults leave only the other one to decide.
     */
    private fun styleBigRing(tempoResult: TempoResult = TempoResult.SLOW, ratioWasGood: Boolean = false, tempoType: TempoType) {
        if (tempoResult == TempoResult.GOOD || ratioWasGood) {
            when (tempoType) {
                TempoType.RATIO -> {
                    requireView().findViewById<TripleProgress>(R.id.trainingProgressView).setRingAccentColor(true, TripleProgress.RingNumber.FIRST)
                    wasTempoGood = true
                }
                TempoType.BACKSWING -> {
                    requireView().findViewById<TripleProgress>(R.id.trainingProgressView).setRingAccentColor(true, TripleProgress.RingNumber.SECOND)
                    wasBackswingGood = true
                }
                TempoType.DOWNSWING -> {
                    requireView().findViewById<TripleProgress>(R.id.trainingProgressView).setRingAccentColor(true, TripleProgress.RingNumber.THIRD)
                    wasDownswingGood = true
                }
            }
        } else {
            when (tempoType) {
                TempoType.RATIO -> {
                    requireView().findViewById<TripleProgress>(R.id.trainingProgressView).setRingAccentColor(false, TripleProgress.RingNumber.FIRST)
                    wasTempoGood = false
                }
                TempoType.BACKSWING -> {
                    requireView().findViewById<TripleProgress>(R.id.trainingProgressView).setRingAccentColor(false, TripleProgress.RingNumber.SECOND)
                    wasBackswingGood = false
                }
                TempoType.DOWNSWING -> {
                    requireView().findViewById<TripleProgress>(R.id.trainingProgressView).setRingAccentColor(false, TripleProgress.RingNumber.THIRD)
                    wasDownswingGood = false
                }
            }
        }
    }

    /**
     * A missed swing does not change the swing count or the feedback; it only shows a message and
     * resets the ring status.
     */
    private fun onDidMissSwing() {
        Toast.makeText(
            requireContext(),
            "Sorry, we had trouble calculating your previous swing values. Please swing again",
            Toast.LENGTH_LONG
        ).show()
        requireView().findViewById<TripleProgress>(R.id.trainingProgressView).setStatusText(TripleProgress.StatusText.TAKE_SWING)
    }


    /**
     * Unregisters the receiver registered in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        requireActivity().safeUnregReceiver(sensorReceiver)
    }

    /**
     * Asks the host to check Bluetooth, which leaves for the sensor list through the callback, and
     * returns true to the listener's caller.
     */
    override fun onBluetoothDisabled(): Boolean {
        sensorHostActivity.isBluetoothEnabled { navigateToSensorList() }
        return true
    }

    /**
     * Same as onBluetoothDisabled, but for location.
     */
    override fun onLocationDisabled(): Boolean {
        sensorHostActivity.isLocationEnabled { navigateToSensorList() }
        return true
    }

    //region navigation

    private fun navigateToSensorList() {
        // Clears the host activity's callbacks first, then removes everything up to and including
        // calibrateFragment from the back stack, so Back does not return to this session.
        sensorHostActivity.clearCallbacks()
        findNavController().navigate(R.id.toSensorList, null, navOptions {
            popUpTo(R.id.calibrateFragment) {
                inclusive = true
            }
        })
    }

    /**
     * The args carry the training and the swing count under the companion keys, or nothing when no
     * training is set.
     */
    private fun navigateToSessionSummary() {
        val args = buildArgs(currentTraining, swingCount)
        findNavController().navigate(R.id.toTrainingSummary, args)
    }
    //endregion



    private fun sendSwingLabels(selectedContactModifier: String, selectedCenteredModifier: String, selectedFlight: String, selectedFlightModifier: String, selectedLandingZone: String) {
        // Builds the label map for didAttachLabel: the swing id and session "feedback", the
        // training's model id, club and goals when a training is set, and the five user choices.
        if (swingId != null) {
            val labels = hashMapOf<String, Any>(
                "swingId" to (swingId ?: return),
                "session" to "feedback")
            currentTraining?.let { current ->
                current.id?.let { labels["model_id"] = it }
                labels["club"] = current.selectedClub
                labels["goal_flight"] = current.goalFlight
                labels["goal_modifier"] = current.goalModifier
                labels["goal_landing_zone"] = current.goalLandingZone
            }
            labels["contact_modifier"] = selectedContactModifier
            labels["centered_modifier"] = selectedCenteredModifier
            labels["flight"] = selectedFlight
            labels["flight_modifier"] = selectedFlightModifier
            labels["selected_landing_zone"] = selectedLandingZone
            PublisherOwn.didAttachLabel.onNext(labels)
        } else {
            Log.e("SwingTrainingFrag", "Error: no swing found to attach labels to")
        }
    }

    /**
     * Only left-handed trainings are mirrored: this fragment's summary and goal images, and the
     * images on both cards.
     */
    private fun flipImagesForLeftHandedUser() {
        currentTraining?.let { training ->
            if (training.handedness == Constants.Handedness.LEFT){
                flipSummaryImagesForLeftHandedUser()
                requireView().findViewById<ClubFaceCardView>(R.id.clubFaceCard).flipSummaryImagesForLeftHandedUser()
                requireView().findViewById<ClubPathCardView>(R.id.clubPathCard).flipSummaryImagesForLeftHandedUser()
            }
        }
    }


    /**
     * scaleX of -1 mirrors each image horizontally around its centre without changing its size.
     */
    private fun flipSummaryImagesForLeftHandedUser() {
        requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceSummaryImage).scaleX = -1.0f
        requireView().findViewById<AppCompatImageView>(R.id.ivClubPathSummaryImage).scaleX = -1.0f
        requireView().findViewById<AppCompatImageView>(R.id.ivClubFaceGoalImage).scaleX = -1.0f
        requireView().findViewById<AppCompatImageView>(R.id.ivClubPathGoalImage).scaleX = -1.0f
    }



}
