/*
 * Runs one training session screen: it listens for sensor swing events, counts swings and sends
 * the user to a labelling screen after each detected swing. Peak, swing and missed-swing events
 * from PublisherOwn arrive on the main thread and go through handleEvent, which moves currentState
 * from WAIT_FOR_SWING to PROCESS_SWING to ATTACH_LABEL. The labelling screens answer through
 * fragment results, which send the labels, update goal progress and then submit, returning the
 * machine to WAIT_FOR_SWING. The swing id, tempo values and selected labels live in fields shared
 * by these steps, so labels must be sent before resetSwingData clears them. A broadcast receiver
 * and the host activity's interruption callbacks send the user back to the sensor list when the
 * connection, Bluetooth or location is lost.
 */
package com.privaria.golfer.ui.swing_model

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import androidx.navigation.navOptions
import com.privaria.golfer.PublisherOwn
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.data.models.TrainingUiModel
import com.privaria.golfer.repository.RemoteConfig
import com.privaria.golfer.safeUnregReceiver
import com.privaria.golfer.services.SensorInteractionService
import com.privaria.golfer.services.SensorInteractionService.Action
import com.privaria.golfer.ui.ball_flight.BallFlightFragment
import com.privaria.golfer.ui.landing_zone.LandingZoneFragment
import com.privaria.golfer.ui.sensorList.SensorHostActivity
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.Utils
import com.privaria.golfer.utils.view.TrainingProgress
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.HashMap
import java.util.Locale
import org.koin.android.ext.android.inject

/**
 * The host activity calls the InterruptionListener methods at the end of this class when Bluetooth
 * or location is lost.
 */
class SwingModelFragment :
    BaseFragment(R.layout.fragment_swing_model),
    SensorHostActivity.InterruptionListener
{
    override val toolbarVisibility: Boolean = false

    /* * * * * * * * * * * * * * * * * * * * *
     *                                       *
     *   Enum Data classes for State Machine *
     *                                       *
     * * * * * * * * * * * * * * * * * * * * */
    enum class State(val rawValue: String) {
        /**
         * Initial state, and the state restored after each submit or delete.
         */
        WAIT_FOR_SWING("wait for swing"),
        /**
         * Entered when a peak is found while waiting; a swing is only taken up from this state.
         */
        PROCESS_SWING("process swing"),
        /**
         * Entered after a swing is found and the label screen is opened; only SUBMIT_PRESS or
         * DELETE_PRESS leave it.
         */
        ATTACH_LABEL("attach label")
    }

    // Events driving the state machine
    enum class Event(val rawValue: String){
        /**
         * As with State, rawValue is used only in the log line of handleEvent.
         */
        FOUND_PEAK("found peak"),
        FOUND_SWING("found swing"),
        MISSED_SWING("missed swing"),
        DELETE_PRESS("delete press"),
        SUBMIT_PRESS("submit press");
    }

    /* * * * * * * * * * * * * * * * * * * * *
     *                                       *
     *            Instance Data              *
     *                                       *
     * * * * * * * * * * * * * * * * * * * * */
    private lateinit var sensorHostActivity: SensorHostActivity
    // Injected with Koin and used here only to check whether sound and vibration feedback are
    // turned on.
    private val viewModel: SwingModelViewModel by inject()

    // Peak tempo metrics
    private var tempo:     Double = 0.0
    // These values, with tempo, come from the found-swing payload and are shown by updateTempoUi.
    // They stay 0.0 until the first swing arrives.
    private var backSwing: Double = 0.0
    private var downSwing: Double = 0.0

    // Swing label metrics
    private var swingID: String = ""

    // New Session Models
    private var trainingUiModel: TrainingUiModel? = null
    // Built in onViewCreated for non-easy trainings as "modifier flight", and passed as the goal
    // to the ball flight screen.
    private var currentFullFlight: String = ""

    // remote config
    private val remoteConfig: RemoteConfig by inject()

    // Swing metrics
    private var currentTotalSwing: Int = -1

    // Swing Label Data
    private var selectedFlightModifier = "na"
    // "na" means no label was chosen. resetSwingData restores this value after every submit.
    private var selectedContactModifier = "na"
    // Must equal "Center", as must selectedContactModifier, for a flight label to count toward the
    // goal.
    private var selectedCenteredModifier = "na"


    // State tracking
    private var currentState = State.WAIT_FOR_SWING
    // Raw sound resource that playSoundIfEnabled plays for each detected swing.
    private val currentSound = R.raw.beep


    // Registered in onCreate and unregistered in onDestroy. It acts only on a failed or dropped
    // GATT connection and ignores every other sensor action.
    private val sensorReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            intent.action?.let {
                // Action.get maps the broadcast action string to a service Action. Intents without
                // an action are skipped by the let above.
                when (Action.get(it)) {
                    Action.GATT_CONNECTION_STATE_FAILED,
                    Action.GATT_DISCONNECTED -> {
                        // Callbacks are cleared before the dialog opens. The dialog's button then
                        // leads back to the sensor list.
                        sensorHostActivity.apply {
                            clearCallbacks()
                            showConnectionFailedDialog {
                                this@SwingModelFragment.navigateToSensorList()
                            }
                        }
                    }
                    else -> {
                        // not handled
                    }
                }
            }
        }
    }

    /* * * * * * * * * * * * * * * * * * * * *
     *                                       *
     *               Life Cycle              *
     *                                       *
     * * * * * * * * * * * * * * * * * * * * */
    override fun onDestroy() {
        // Pairs with the registerReceiver call in onCreate, so the receiver lives exactly as long
        // as the fragment.
        requireActivity().safeUnregReceiver(sensorReceiver)
        // Disposes the three publisher subscriptions made in onCreate, so swing events stop
        // reaching this fragment once it is destroyed.
        compositeDisposable.dispose()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Prepare params for the training screen event
        val sessionParams: HashMap<String, Any> = hashMapOf()

        // The host must be a SensorHostActivity; the cast throws a ClassCastException otherwise.
        // The fragment registers itself for Bluetooth and location interruptions here.
        sensorHostActivity = activity as SensorHostActivity
        sensorHostActivity.setInterruptionListener(this)
        (arguments?.getSerializable("trainModelKey") as? TrainingUiModel)?.let { training ->
            sessionParams["goal_flight"]   = training.goalFlight
            // These params are filled only when the arguments hold a TrainingUiModel. Without one,
            // an empty map is published and trainingUiModel stays null, so the goal texts, goal
            // progress and label matching are all skipped.
            sessionParams["goal_modifier"] = training.goalModifier
            sessionParams["club"]          = training.selectedClub
            sessionParams["goal_landing_zone"] = training.goalLandingZone
            // Keep track of the current training in this screen
            this.trainingUiModel = training
        }

        /* Set up publisher command listeners */
        compositeDisposable.add(
            PublisherOwn.didFindPeak
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onDidFindPeak() },
                    { error -> error.printStackTrace()}
                )
        )

        // Like the peak subscription, each handler runs on the main thread because it updates
        // views and may navigate. Errors are only printed, and an error ends that subscription.
        compositeDisposable.add(
            PublisherOwn.didFindSwing
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { userInfoMap -> onDidFindSwing(userInfoMap) },
                    { error -> error.printStackTrace()}
                )
        )

        compositeDisposable.add(
            PublisherOwn.didMissSwing
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { userInfoMap -> onDidMissSwing(userInfoMap) },
                    { error -> error.printStackTrace()}
                )
        )

        // Receive Fragment results

        setFragmentResultListener("howDidTheBallFlightResult") { key, bundle ->
            val confirmed = bundle.getBoolean("bfResultConfirmed", false)
            // Even an unconfirmed result submits below. The machine then returns to WAIT_FOR_SWING
            // and the swing is still added to the total.
            if (confirmed) {
                // The flight text is "modifier flight", for example "Slight Draw" gives flight
                // "Draw" and modifier "Slight".
                val (flight, modifier) =
                    getBallFlightAndModifierFromString(
                        bundle.getString("bfResultFatGoal", "")
                    )
                this.selectedFlight = flight
                this.selectedFlightModifier = modifier

                this.selectedContactModifier =
                    bundle.getString("bfResultFatThin", "na")
                this.selectedCenteredModifier =
                    bundle.getString("bfResultHeelToe", "na")

                // Labels are sent before SUBMIT_PRESS, because the submit runs resetSwingData and
                // clears the swing id and modifiers.
                this.sendSwingLabels()
                this.addGoalProgress()
            }

            handleEvent(Event.SUBMIT_PRESS)
        }

        setFragmentResultListener("whereDidTheBallLandResult") { key, bundle ->
            val confirmed = bundle.getBoolean("lzResultConfirmed", false)
            if (confirmed) {
                // Used for easy-mode trainings, where landing zones are matched instead of
                // flights.
                this.selectedLandingZone = bundle.getString("lzResultGoal", "na")

                this.sendSwingLabels()
                this.addGoalProgress()
            }

            handleEvent(Event.SUBMIT_PRESS)
        }

        // Listens for the sensor service's connection broadcasts, handled by sensorReceiver.
        val filter = SensorInteractionService.intentFilter
        requireActivity().registerReceiver(sensorReceiver, filter)

        // Publish the training screen event
        PublisherOwn.didShowTrainingScreen.onNext(sessionParams)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Populate views with information
        trainingUiModel?.let { training ->

            // Set header text
            with(requireView().findViewById<AppCompatTextView>(R.id.title)) {
                text = with(Utils) { training.trainingName.capitalizeEachWord() }
            }

            // Set content text
            with(requireView().findViewById<AppCompatTextView>(R.id.tvClubValue)) {
                text = training.selectedClub
            }

            // Easy mode shows the goal landing zone instead of the goal flight.
            if (training.isEasyMode) {
                with(requireView().findViewById<AppCompatTextView>(R.id.tvFlightTitle)) {
                    text = requireActivity().getString(R.string.landing_zone_title)
                }

                with(requireView().findViewById<AppCompatTextView>(R.id.tvFlightValue)) {
                    text = training.goalLandingZone
                }
            } else {
                // A goal modifier that is empty or "na" (any case) is left out. For example,
                // "Slight" with "Draw" gives "Slight Draw", and "na" with "Draw" gives "Draw".
                currentFullFlight = if (training.goalModifier.isEmpty()
                    || training.goalModifier.equals("na", true)
                ) {
                    training.goalFlight
                } else {
                    "${training.goalModifier} ${training.goalFlight}"
                }

                with(requireView().findViewById<AppCompatTextView>(R.id.tvFlightTitle)) {
                    text = requireActivity().getString(R.string.flight_title)
                }
                with(requireView().findViewById<AppCompatTextView>(R.id.tvFlightValue)) {
                    text = currentFullFlight
                }
            }

        }
        // The target count comes from remote config, while the count reached so far is
        // goalSwingCount, which is carried in the training model.
        val requiredSwingCount = this.remoteConfig.requiredSwingCount
        val completedSwingCount = this.trainingUiModel?.goalSwingCount ?: 0
        // -1 marks a count that was never shown. Only the first view creation sets it to 0, so
        // recreated views keep the swings counted so far.
        if (this.currentTotalSwing < 0) {
            this.currentTotalSwing = 0
        }

        // Set metric values
        with(requireView().findViewById<AppCompatTextView>(R.id.tvDescription)) {
            text = getString(R.string.swing_model_desc_with_swing_numb, requiredSwingCount)
        }
        with(requireView().findViewById<AppCompatTextView>(R.id.tvTotalValue)) {
            text = currentTotalSwing.toString()
        }
        updateTempoUi()

        // The progress bar tracks swings that matched the goal, not the total swings shown in
        // tvTotalValue.
        requireView().findViewById<TrainingProgress>(R.id.trainingProgressView)
            .apply {
                setSwingCount(
                    swingCount        = completedSwingCount,
                    limitCount        = requiredSwingCount,
                    calculateProgress = true
                )
                setStatusLabel(TrainingProgress.StatusText.TAKE_SWING)
            }

        // Finishing asks for confirmation through one of two dialogs, chosen by the goal progress.
        requireView().findViewById<TextView>(R.id.tvFinishTraining)
            .setOnClickListener {
                performFinishSession()
            }

        setDrawerMenuListener()
    }

    private fun setDrawerMenuListener(){
        // Opens the activity's navigation drawer from the left edge.
        requireView().findViewById<AppCompatImageView>(R.id.ivDrawerMenuf).setOnClickListener {
            requireActivity().findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.START)
        }
    }

    /* * * * * * * * * * * * * * * * * * * * *
     *                                       *
     *                Helpers                *
     *                                       *
     * * * * * * * * * * * * * * * * * * * * */

    private fun getBallFlightAndModifierFromString(ballFlight: String): Pair<String, String> {
        // Splits on single spaces. With two or more words, the first is the modifier and the
        // second the flight, so "Slight Draw" gives ("Draw", "Slight"). With one word, that word
        // is the flight and the modifier is "na". Words after the second are dropped.
        val arr = ballFlight.split(" ")
        val flight: String
        val modifier: String

        if (arr.size > 1) {
            flight = arr[1]
            modifier = arr[0]
        }
        else if (arr.isNotEmpty()) {
            flight = arr[0]
            modifier = "na"
        }
        else {
            flight = "na"
            modifier = "na"
        }

        return Pair(flight, modifier)
    }

    // Clears the per-swing labels after a submit. selectedFlight and selectedLandingZone are not
    // touched here.
    private fun resetSwingData() {
        swingID = "na"
        selectedFlightModifier  = "na"
        selectedContactModifier = "na"
        selectedCenteredModifier = "na"
    }

    // Publishes the label payload for the current swing id: the training goals, when a training is
    // present, plus the labels the user chose.
    private fun sendSwingLabels() {
        if (this.swingID != null) {

            // Send labels
            val sessionParams: HashMap<String, Any> = hashMapOf()

            sessionParams["swingId"] = this.swingID
            sessionParams["session"] = "training"

            this.trainingUiModel?.let { training ->
                sessionParams["club"]           = training.selectedClub
                sessionParams["goal_flight"]    = training.goalFlight
                sessionParams["goal_modifier"]  = training.goalModifier
                sessionParams["goal_landing_zone"] = training.goalLandingZone
            }

            sessionParams["contact_modifier"] = this.selectedContactModifier
            sessionParams["centered_modifier"] = this.selectedCenteredModifier
            sessionParams["flight"] = this.selectedFlight
            sessionParams["flight_modifier"] = this.selectedFlightModifier
            // Both the flight and landing zone labels are sent. The one not used by this training
            // keeps its last value, which starts at "na".
            sessionParams["selected_landing_zone"] = this.selectedLandingZone

            PublisherOwn.didAttachLabel.onNext(sessionParams)
        }
        else {
            Log.e("SwingModelFrag", "Error: no swing found to attach labels to")
        }
    }

    // Both counts are the same as those on the progress bar. For example, with 10 required swings
    // and 7 matched, the not-completed dialog opens.
    private fun performFinishSession() {
        val completedSwingCount = trainingUiModel?.goalSwingCount ?: 0
        // Completion is checked against remoteConfig.requiredSwingCount, the count the screen shows.
        val requiredSwingCount = remoteConfig.requiredSwingCount
        // The not-completed dialog exits the same way but calls exitSession(false).
        if (completedSwingCount >= requiredSwingCount) {
            swingCompletedDialog()
        }
        else {
            swingNotCompletedDialog()
        }
    }

    private fun swingCompletedDialog() {
        // "Continue training" has no action and just closes the dialog. "Exit" completes the
        // session and then leaves the screen.
        showDialog(
            titleResId         = R.string.training_finish_complete_title,
            messageResId       = R.string.training_finish_complete_message,
            confirmButtonResId = R.string.continue_training,
            actionButtonResId  = R.string.exit,
            confirmAction      = null,
            countDownOnActionButton = false,
            action             = {
                exitSession(true)
                navigateBack()
            }
        )
    }

    private fun swingNotCompletedDialog() {
        showDialog(
            titleResId         = R.string.training_finish_not_complete_title,
            messageResId       = R.string.training_finish_not_complete_message,
            confirmButtonResId = R.string.continue_training,
            actionButtonResId  = R.string.exit,
            confirmAction      = null,
            countDownOnActionButton = false,
            action             = {
                exitSession(false)
                navigateBack()
            }
        )
    }

    // Only a completed session publishes anything. With false, the exit only navigates back.
    private fun exitSession(completeTrainingSession: Boolean) {
        if (completeTrainingSession) {
            // Missing training fields are sent as empty strings, so the map never holds null
            // values.
            val userInfo: Map<String, Any> = mapOf(
                "sessionName" to this.trainingUiModel?.trainingName.orEmpty(),
                "flight"      to this.trainingUiModel?.goalFlight.orEmpty(),
                "club"        to this.trainingUiModel?.selectedClub.orEmpty(),
                "flightModifier" to this.trainingUiModel?.goalModifier.orEmpty(),
                "landingZone" to this.trainingUiModel?.goalLandingZone.orEmpty()
            )
            PublisherOwn.didCompleteTrainingSession.onNext(userInfo)
            // Completing a session also publishes a clear-calibration signal with an empty
            // payload.
            PublisherOwn.didClearCalibrationStatus.onNext(emptyMap())
        }
    }

    /* * * * * * * * * * * * * * * * * * * * *
     *                                       *
     *       State Handling Functions        *
     *                                       *
     * * * * * * * * * * * * * * * * * * * * */
    private fun handleEvent(event: Event) {
        // Logs every event together with the state it arrives in, before any transition.
        Log.i("Swing Model Test","Event: " + event.rawValue + ", " + "Current State Before Event: " + this.currentState.rawValue)

        when(event) {
            // A peak found in any state other than WAIT_FOR_SWING is ignored.
            Event.FOUND_PEAK -> {
                if (this.currentState == State.WAIT_FOR_SWING) {
                    setStatusLabel(TrainingProgress.StatusText.PROCESS_SWING)
                    this.currentState = State.PROCESS_SWING
                }
            }
            Event.FOUND_SWING -> {
                // A swing only starts labelling when a peak was seen first. It gives feedback,
                // shows the new tempo values and opens the label screen.
                if (this.currentState == State.PROCESS_SWING) {
                    playSoundIfEnabled()
                    vibrateIfEnabled()
                    setStatusLabel(TrainingProgress.StatusText.ATTACH_LABEL)
                    updateTempoUi()

                    // Add swing labels
                    if (isResumed) {
                        this.showHowDidTheBallFly()
                    } else {
                        // When the fragment is not resumed, the label screen opens on the next
                        // layout change of svMain instead. The listener removes itself first, so
                        // it runs only once.
                        val scrollView = requireView().findViewById<ScrollView>(R.id.svMain)
                        scrollView.addOnLayoutChangeListener(
                            object : View.OnLayoutChangeListener {
                                override fun onLayoutChange(
                                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                                ) {
                                    v.removeOnLayoutChangeListener(this)
                                    showHowDidTheBallFly()
                                }
                            }
                        )
                    }

                    // Set after the label screen has been requested, so later swings go through
                    // onDidFindSwing without replacing this swing's data.
                    this.currentState = State.ATTACH_LABEL
                }

                // Still give feedback for swings found while waiting for labels
                if (this.currentState == State.ATTACH_LABEL) {
                    playSoundIfEnabled()
                    vibrateIfEnabled()
                }
            }
            Event.MISSED_SWING -> {
                // Resets the status label to "take swing". currentState stays PROCESS_SWING, so a
                // later found swing is still taken up.
                if (this.currentState == State.PROCESS_SWING) {
                    setStatusLabel(TrainingProgress.StatusText.TAKE_SWING)
                }
                else if (this.currentState == State.ATTACH_LABEL) {
                    // Assume cant get here but just in case keep the state where it is
                }
                else {
                    this.currentState = State.WAIT_FOR_SWING
                }
            }
            Event.SUBMIT_PRESS -> {
                // Counts the swing, clears its labels and waits for the next swing. Submits
                // arriving in any other state do nothing.
                if (this.currentState == State.ATTACH_LABEL) {
                    this.addSessionSwing()
                    this.resetSwingData()
                    this.currentState = State.WAIT_FOR_SWING
                }
            }
            // Handled exactly like SUBMIT_PRESS: the swing is still counted in the total.
            Event.DELETE_PRESS -> {
                if (this.currentState == State.ATTACH_LABEL) {
                    this.addSessionSwing()
                    this.resetSwingData()
                    this.currentState = State.WAIT_FOR_SWING
                }
            }
           else -> {
           }
        }
    }

    private fun updateTempoUi() {
        // Locale.US keeps a dot as the decimal mark on any device. For example, 0.8456 shows as
        // "0.85" and 3.0 as "3.00".
        val tempoStr = "%.2f".format(Locale.US, tempo)
        val backSwingStr = "%.2f".format(Locale.US, backSwing)
        val downSwingStr = "%.2f".format(Locale.US, downSwing)
        with(requireView()) {
            findViewById<AppCompatTextView>(R.id.tvTempoValue).text = tempoStr
            findViewById<AppCompatTextView>(R.id.tvBackSwingValue).text = backSwingStr
            findViewById<AppCompatTextView>(R.id.tvDownSwingValue).text = downSwingStr
        }
    }

    // Set from the label screens' results. Both stay "na" until a result arrives, and
    // resetSwingData does not clear them.
    private var selectedFlight: String = "na"
    private var selectedLandingZone:  String = "na"

    private fun showHowDidTheBallFly() {
        // Easy mode asks where the ball landed, using the goal zone as the target. Otherwise it
        // asks how the ball flew, against the full goal flight.
        if (trainingUiModel?.isEasyMode == true) {
            val args = trainingUiModel?.goalLandingZone?.let { targetZone ->
                LandingZoneFragment.buildArgs(targetZone)
            }
            navigateTo(R.id.toLandingZone, args)
        }
        else {
            val ballFlightArgs = BallFlightFragment.buildArgs(
                swingGoal = currentFullFlight,
                isRightHanded = Constants.Handedness.RIGHT == trainingUiModel?.handedness
            )
            navigateTo(R.id.toBallFlight, ballFlightArgs)
        }
    }

    private fun setStatusLabel(statusText: TrainingProgress.StatusText) {
        // Changes only the status text and leaves the swing counts on the progress view as they
        // are.
        requireView().findViewById<TrainingProgress>(R.id.trainingProgressView)
            .apply {
                setStatusText(statusText)
            }
    }

    private fun playSoundIfEnabled() {
        if (viewModel.checkSoundIsEnabled()) {
            // A new MediaPlayer is created for each beep and released in its completion listener.
            val player = MediaPlayer.create(requireContext(), currentSound)
            player.start()
            player.isLooping = false
            player.setOnCompletionListener {
                it.release()
            }
        }
    }

    private fun vibrateIfEnabled() {
        if (viewModel.checkVibrationIsEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
                    .apply {
                        // A one-shot vibration of 150 ms with amplitude 5 on the 1 to 255 scale.
                        // Older APIs use the plain 150 ms call, which has no amplitude.
                        vibrate(
                            VibrationEffect.createOneShot(
                                150, 5
                            )
                        )
                    }
            } else {
                //deprecated in API 26
                (context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
                    .apply {
                        vibrate(150)
                    }
            }
        }
    }

    private fun addGoalProgress() {
        // Goal progress is added to the training model itself, so goalSwingCount also drives the
        // finish dialogs and is what onViewCreated shows.
        if (goalLabelsMatch()) {
            this.trainingUiModel?.let { training ->
                training.goalSwingCount++
                requireView().findViewById<TrainingProgress>(R.id.trainingProgressView)
                    .apply {
                        setSwingCount(
                            swingCount        = training.goalSwingCount,
                            limitCount        = remoteConfig.requiredSwingCount,
                            calculateProgress = true
                        )

                        // Equality means the dialog opens only on the swing that reaches the
                        // target. For example, with 10 required, going from 9 to 10 shows it, and
                        // going to 11 does not.
                        if (training.goalSwingCount == remoteConfig.requiredSwingCount) {
                            swingCompletedDialog()
                        }
                    }
            }
        }
    }

    // A flight label matches when the flight and modifier equal the goal and both contact labels
    // are "Center". For example, goal "Slight Draw" matches only "Slight Draw" with Center and
    // Center. A landing zone matches when it equals the goal zone and is not "na".
    private fun goalLabelsMatch(): Boolean {
        trainingUiModel?.let { training ->
            if (training.goalFlight == this.selectedFlight &&
                training.goalModifier == this.selectedFlightModifier &&
                this.selectedContactModifier  == "Center" &&
                this.selectedCenteredModifier == "Center"
            ) {
                return true
            } else if (training.goalLandingZone == this.selectedLandingZone &&
                this.selectedLandingZone != "na") {
                return true
            }
        }
        return false
    }

    private fun addSessionSwing() {
        // Counts every submitted or deleted swing, whether or not it matched the goal.
        currentTotalSwing += 1
        with(requireView().findViewById<AppCompatTextView>(R.id.tvTotalValue)) {
            text = currentTotalSwing.toString()
        }
    }


    /* * * * * * * * * * * * * * * * * * * * *
     *                                       *
     *   Functions bound to Publisher Events *
     *                                       *
     * * * * * * * * * * * * * * * * * * * * */
    private fun onDidFindPeak() {
        this.handleEvent(Event.FOUND_PEAK)
    }

    // Reads "id", "tempo", "back_swing" and "down_swing" from the payload. A value of the wrong
    // type is skipped, and the previous value is kept.
    private fun onDidFindSwing(userInfoMap: Map<Any, Any>?) {
        // While a swing waits for its labels, a newer swing must not replace its id and tempo.
        if (userInfoMap != null && this.currentState != State.ATTACH_LABEL) {
            (userInfoMap["id"] as? String)?.let { swingID = it }
            (userInfoMap["tempo"] as? Double)?.let { tempo = it }
            (userInfoMap["back_swing"] as? Double)?.let { backSwing = it }
            (userInfoMap["down_swing"] as? Double)?.let { downSwing = it }
        }
        this.handleEvent(Event.FOUND_SWING)
    }

    // The toast appears only when a payload is present. The MISSED_SWING event is handled either
    // way.
    private fun onDidMissSwing(userInfoMap: Map<String, Any?>?) {
        if (userInfoMap != null) {
            userInfoMap["position"]?.let {
                val position = it as? String
            }
            Toast.makeText(
                requireContext(),
                "Sorry, we had trouble calculating your previous swing values. Please swing again",
                Toast.LENGTH_LONG
            ).show()
        }
        this.handleEvent(Event.MISSED_SWING)
    }

    // Always returns true after passing the host a callback that goes back to the sensor list.
    // onLocationDisabled works the same way for location.
    override fun onBluetoothDisabled() =
        true.also {
            sensorHostActivity.isBluetoothEnabled {
                navigateToSensorList()
            }
        }

    override fun onLocationDisabled() =
        true.also {
            sensorHostActivity.isLocationEnabled {
                navigateToSensorList()
            }
        }

    // Clears the host's callbacks, then navigates to the sensor list. The back stack is popped up
    // to and including calibrateFragment, so pressing back does not return to the calibration
    // screen or to any screen above it.
    internal fun navigateToSensorList() {
        sensorHostActivity.clearCallbacks()
        findNavController().navigate(
            R.id.toSensorList,
            null,
            navOptions {
                popUpTo(R.id.calibrateFragment) {
                    inclusive = true
                }
            }
        )
    }
}
