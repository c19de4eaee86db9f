/*
 * Drives the swing-model screens of MainActivity under Robolectric: each test seeds Firestore
 * through TrainingSeed, launches the activity, navigates with its NavController and checks views,
 * stored documents, dialogs, toasts and played sounds. Sensor and feedback events are pushed
 * straight into the PublisherOwn subjects, and tests that watch outgoing events subscribe and then
 * dispose before asserting. Time only moves when a test advances the main looper, mostly through
 * idle(), so each UI action is followed by an idle before its result is read. State shared across
 * a test is the launched activity, the sounds list and Koin, which tearDown stops so the next
 * setUp can start it again. The card and adapter helpers need the catalog already open, which is
 * why most tests call openCatalog first.
 */
package com.privaria.golfer.training

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.privaria.golfer.PublisherOwn
import com.privaria.golfer.R
import com.privaria.golfer.data.models.TrainingUiModel
import com.privaria.golfer.data.models.firebase.ModelsModel
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.services.SensorInteractionService
import com.privaria.golfer.sensors.SwingProcessor.RatioResult
import com.privaria.golfer.shell.Shell
import com.privaria.golfer.training.TrainingSeed.IN_PROGRESS
import com.privaria.golfer.training.TrainingSeed.READY
import com.privaria.golfer.training.TrainingSeed.UID
import com.privaria.golfer.training.TrainingSeed.doc
import com.privaria.golfer.training.TrainingSeed.sound
import com.privaria.golfer.training.TrainingSeed.waitFor
import com.privaria.golfer.ui.MainActivity
import com.privaria.golfer.ui.ball_flight.BallFlightFragment
import com.privaria.golfer.ui.catalog.adapter.SwingsAdapter
import com.privaria.golfer.ui.landing_zone.LandingZoneFragment
import com.privaria.golfer.ui.swing_model.SwingModelFragment
import com.privaria.golfer.ui.swing_training.FeedbackAudioManager
import com.privaria.golfer.ui.swing_training.SwingTrainingFragment
import com.privaria.golfer.ui.view.CircleProgress
import com.privaria.golfer.ui.view.ClubPathCardView
import com.privaria.golfer.utils.FeedbackConstants.ClubPathResult
import com.privaria.golfer.utils.view.TrainingProgress
import com.privaria.golfer.utils.view.TrainingProgressDetails
import com.privaria.golfer.utils.view.TrainingProgressPerfectTempoDetails
import com.privaria.golfer.utils.view.TripleProgress
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.FeedbackConstants.FeedbackProcessingResult
import com.privaria.golfer.utils.FeedbackConstants.TempoResult
import com.privaria.golfer.utils.SharedStorage
import com.privaria.golfer.utils.view.CtrlDialog
import com.privaria.golfer.utils.view.CtrlEditText
import com.privaria.golfer.utils.view.TextSlider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.KoinComponent
import org.koin.core.context.stopKoin
import org.koin.core.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.Date

/** J28-J37: the swing models, from the catalog through setup, recording, training and summary. */
@RunWith(RobolectricTestRunner::class)
class TrainingJobsTest {
    /**
     * The list TrainingSeed.recordSounds() returns; audio assertions compare it with sound(...)
     * entries, and tests clear it first when only later sounds should count.
     */
    private lateinit var sounds: MutableList<DataSource>
    /**
     * A fresh activity for every test, launched in setUp after the data is seeded.
     */
    private lateinit var activity: MainActivity
    /**
     * Lets the tests fetch the app's Koin singletons (SharedStorage, DataRepository) with
     * koin.get(); this only works while the Koin started by the launch is running.
     */
    private val koin = object : KoinComponent {}

    @Before
    fun setUp() {
        // Seeding comes before the launch so the activity reads the seeded models from its first
        // screen on.
        TrainingSeed.seed()
        sounds = TrainingSeed.recordSounds()
        activity = TrainingSeed.launchMain()
    }

    @After
    fun tearDown() {
        // Koin refuses a second start while one is running, so without this the next test's launch
        // would fail.
        stopKoin()
    }

    // ---- helpers ----

    private fun idle(millis: Long = 400) {
        // Advances the main looper in 20 ms steps: 400 ms gives 20 steps and 1000 ms gives 50,
        // while anything under 20 ms gives none because of the integer division. The short sleep
        // gives background threads some wall-clock time between steps.
        repeat((millis / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
    }

    private fun nav(destination: Int, args: Bundle? = null) {
        // Every navigation is followed by the default 400 ms idle, so the new fragment's view
        // exists when the caller reads it.
        activity.navController.navigate(destination, args)
        idle()
    }

    /**
     * The cast is decided by the caller's type argument, so a wrong type fails only where the view
     * is used, as a ClassCastException.
     */
    private fun <T : View> v(id: Int): T = TrainingSeed.view(activity, id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun click(id: Int) { v<View>(id).performClick(); idle() }
    private fun current() = TrainingSeed.current(activity)
    /**
     * Only valid while the catalog is shown, since rvCatalog must be in the current layout.
     */
    private fun adapter() = v<RecyclerView>(R.id.rvCatalog).adapter as SwingsAdapter
    private fun names() = adapter().sourceList.map { it.displayedName }
    /**
     * Reads the stored model document at once through .result, so it relies on the get task having
     * finished by then. The !! fails the test when the document is missing, and documentId is
     * filled in from the path id before the conversion to TrainingUiModel.
     */
    private fun model(id: String): TrainingUiModel = TrainingUiModel.fromFbModel(
        FirebaseFirestore.getInstance().document("users/$UID/models/$id").get().result.toObject(ModelsModel::class.java)!!
            .apply { documentId = id })

    private fun openCatalog() {
        nav(R.id.swingCatalogFragment)
        // Two is the count of seeded models; a document the catalog leaves out, such as the one
        // j28 adds, does not count.
        waitFor("catalog") { adapter().itemCount == 2 }
        idle()
    }

    /** The catalog card at that position, scrolled into view. */
    private fun card(position: Int): View {
        // Scrolling and then idling lets the RecyclerView bind the holder; without a layout pass
        // findViewHolderForAdapterPosition returns null and the !! fails.
        v<RecyclerView>(R.id.rvCatalog).scrollToPosition(position)
        idle()
        return v<RecyclerView>(R.id.rvCatalog).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The card's options menu (three dots) and the popup entry picked in it. */
    private fun cardMenu(position: Int, entry: Int) {
        // The popup's listener is called directly with the item found by id; callers pass string
        // resource ids (R.string.rename, R.string.delete), so those serve as the menu item ids.
        card(position).findViewById<View>(R.id.menuOptions).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(entry))
        idle()
    }

    /** Taps a cell of a text slider (three cells unless told), as a finger would. */
    private fun slide(id: Int, cell: Int, cells: Int = 3) {
        val row = v<TextSlider>(id).findViewById<View>(R.id.llTextViewVisibleContainer)
        // Aims at the centre of the chosen cell: with a 300 px row, cell 2 of 3 gives 300 * 2.5 /
        // 3 = 250. DOWN and then UP at the same point make a tap.
        val x = row.width * (cell + 0.5f) / cells
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5f, 0))
        }
        idle()
    }

    /** What a view draws, as the host's canvas records it. */
    private fun drawn(view: View): ShadowCanvas {
        // The bitmap takes the view's size, so the view must already be laid out, since
        // Bitmap.createBitmap rejects a zero width or height.
        val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        return shadowOf(canvas)
    }

    /** Whether a view draws that text, as the host's canvas records it. */
    private fun shows(view: View, text: String) = drawn(view).let { c -> (0 until c.textHistoryCount).any { c.getDrawnTextEvent(it).text == text } }

    /**
     * Only the latest dialog is returned, and the cast fails if it is not a CtrlDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as CtrlDialog
    private fun dialogText(id: Int) = dialog().findViewById<TextView>(id).text.toString()

    /** A swing as the sensor pipeline reports it: peak, then the swing with its tempo. */
    private fun swing(id: String) {
        // The peak comes first, then the swing carries its id and timings (tempo 3.0, back swing
        // 1.02, down swing 0.34); tests use the id to tell apart the labels that follow.
        PublisherOwn.didFindPeak.onNext(emptyMap())
        PublisherOwn.didFindSwing.onNext(mapOf("id" to id, "tempo" to 3.0, "back_swing" to 1.02, "down_swing" to 0.34))
        idle()
    }

    // ---- J28 ----

    @Test
    fun j28_catalogShowsBothModelsWithStatusAndFilters() {
        // A document the server left without its swing count is not a model the catalog shows.
        TrainingSeed.put("users/$UID/models/broken", mapOf("name" to "Broken", "club" to "Driver"))
        // Opening the catalog after the extra document is written means the count of two inside
        // openCatalog also checks that the broken model is filtered out.
        openCatalog()
        // The two seeded models, in this order.
        assertEquals(listOf("Iron Draw", "Wedge Center"), names())
        // Position 1 is the in-progress model with its four swings.
        val card = card(1)
        assertEquals("In progress", card.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals("Center", card.findViewById<TextView>(R.id.tvFlightValue).text.toString())
        assertEquals("4", card.findViewById<TextView>(R.id.tvSwingsValue).text.toString())
        // Each chip filters the same adapter list, so names() reflects the filter straight away
        // after the idle in click.
        click(R.id.chipProgress)
        assertEquals(listOf("Wedge Center"), names())
        click(R.id.chipReady)
        assertEquals(listOf("Iron Draw"), names())
        click(R.id.chipAll)
        assertEquals(2, names().size)
    }

    // ---- J29 ----

    @Test
    fun j29_createModelThroughClubLandingZoneAndName() {
        // The catalog goes onto the back stack first, so setup has a screen to return to.
        openCatalog()
        nav(R.id.swingSetupFragment, bundleOf("handednessKey" to "right"))
        assertEquals("Step 1 of 3", text(R.id.tvStepProgress))
        click(R.id.clubIron)
        v<View>(R.id.edtClub).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Index 6 is the seventh entry of the club popup, which the next line expects to read "7
        // Iron".
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(6))
        assertEquals("7 Iron", text(R.id.edtClub))
        click(R.id.btnNext)
        assertEquals("Step 2 of 3", text(R.id.tvStepProgress))
        click(R.id.chipCenterLandingZone)
        click(R.id.btnNext)
        assertEquals("Create model", text(R.id.btnNext))
        v<CtrlEditText>(R.id.edtSwingName).text = "Iron Center"
        click(R.id.btnNext)
        waitFor("the model screen") { current() is SwingModelFragment }
        // The new model's document id is not known to the test, so it scans all model paths and
        // takes the single one named "Iron Center".
        val created = FirebaseFirestore.documentPaths().filter { it.startsWith("users/$UID/models/") }
            .mapNotNull { doc(it) }.single { it["name"] == "Iron Center" }
        assertEquals("7 Iron", created["club"])
        assertEquals(true, created["easy_mode"])
        assertEquals("Center", created["goal_landing_zone"])
        // Firestore stores whole numbers as Long, so the expected value is 0L and not 0.
        assertEquals(0L, created["model_swing_count"])
        assertEquals("Iron Center", text(R.id.title))
    }

    @Test
    fun setupRefusesAnEmptyAndADuplicateName() {
        openCatalog()
        nav(R.id.swingSetupFragment, bundleOf("handednessKey" to "right"))
        click(R.id.clubWood)
        v<View>(R.id.edtClub).performClick()
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.getItem(0)) }
        click(R.id.btnNext)
        click(R.id.chipLeftLandingZone)
        click(R.id.btnNext)
        val name = v<CtrlEditText>(R.id.edtSwingName)
        // The first press comes with the name still empty.
        click(R.id.btnNext)
        assertEquals("Swing name is required", name.error)
        // Differs from the seeded "Iron Draw" only in case, so the duplicate check does not depend
        // on case.
        name.text = "IRON DRAW"
        click(R.id.btnNext)
        assertEquals("Swing name \"IRON DRAW\" is already taken", name.error)
        // Neither refused name wrote a document: only the two seeded models remain.
        assertEquals(2, FirebaseFirestore.documentPaths().count { it.startsWith("users/$UID/models/") })
    }

    @Test
    fun setupAsksForAClubBeforeTheNextStep() {
        nav(R.id.swingSetupFragment, bundleOf("handednessKey" to "right"))
        // No club type or club was picked, so the setup stays on step 1.
        click(R.id.btnNext)
        assertEquals("Step 1 of 3", text(R.id.tvStepProgress))
        assertEquals("Club is required", text(R.id.edtError))
        assertEquals("Club type is required", ShadowToast.getTextOfLatestToast())
    }

    // ---- J31 (J30 runs with the sensor stand-in: TrainingWithSensorsTest) ----

    @Test
    fun j31_labelScreensReturnFlightLandingZoneAndSkip() {
        // Results from both label screens land in one list in arrival order, so results[0], [1]
        // and [2] follow the three confirmations and the skip below.
        val results = mutableListOf<Bundle>()
        val manager = TrainingSeed.navHostManager(activity)
        // Listeners registered on the nav host's fragment manager with the activity as owner stay
        // active across the navigations in this test.
        manager.setFragmentResultListener(BallFlightFragment.requestResultKey, activity) { _, b -> results += b }
        manager.setFragmentResultListener(LandingZoneFragment.requestResultKey, activity) { _, b -> results += b }
        // The catalog goes under the label screens so they have somewhere to pop back to.
        nav(R.id.swingCatalogFragment)
        nav(R.id.ballFlightFragment, BallFlightFragment.buildArgs("Push Draw", isRightHanded = true))
        // Nine positions: Pull x3, the plain flights, Push x3 (flights reversed for a right hander).
        assertEquals("Push Draw", text(R.id.ballFlightTitle))
        // Push Draw is position 7 of the nine listed in the comment above.
        assertEquals("7", text(R.id.posTextView))
        // Cell 2 of the middle slider gives "Thin", as results[0] shows.
        slide(R.id.secondTextSlider, 2)
        click(R.id.btnConfirm)
        assertEquals(true, results[0].getBoolean("bfResultConfirmed"))
        assertEquals("Push Draw", results[0].getString("bfResultFatGoal"))
        assertEquals("Thin", results[0].getString("bfResultFatThin"))
        assertEquals("Center", results[0].getString("bfResultHeelToe"))
        nav(R.id.landingZoneFragment, LandingZoneFragment.buildArgs("Right"))
        // Skipping still sends a result: unconfirmed, without a goal, and the screen closes.
        click(R.id.btnSkip)
        assertFalse(results[1].getBoolean("lzResultConfirmed"))
        assertNull(results[1].getString("lzResultGoal"))
        assertTrue(current() !is LandingZoneFragment)
        // A preset goal, then the first of the nine positions tapped: that position is the answer.
        nav(R.id.ballFlightFragment, BallFlightFragment.buildArgs("Push Draw", isRightHanded = true))
        val bar = v<View>(R.id.sliderContainer)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // width / 18 is the centre of the first of nine equal cells, since (width / 9) * 0.5 =
            // width / 18.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.width / 18f, 5f, 0))
        }
        idle()
        // The tap changes the title right away, before anything is confirmed.
        assertEquals("Pull Draw", text(R.id.ballFlightTitle))
        click(R.id.btnConfirm)
        assertEquals("Pull Draw", results[2].getString("bfResultFatGoal"))
    }

    @Test
    fun recordingLabelsTheSwingShownAndCompletesAtTheConfiguredCount() {
        // The server's config, active since an earlier start, asks for 5 good swings; the model has 4.
        Shell.withRemoteConfig("required_swings", "5") { Firebase.remoteConfig.fetchAndActivate() }
        nav(R.id.swingModelFragment, bundleOf("trainModelKey" to model(IN_PROGRESS)))
        val labels = mutableListOf<Map<String, Any>>()
        // Collects what the model screen sends as labels; disposed before the assertions so later
        // events do not reach this list.
        val sub = PublisherOwn.didAttachLabel.subscribe { labels += it }
        swing("first")
        // The first swing opens the landing-zone label screen over the model screen.
        assertTrue(current() is LandingZoneFragment)
        // Another swing while the label screen for the first one is open.
        swing("second")
        // Confirms the screen opened for the first swing.
        click(R.id.btnConfirm)
        sub.dispose()
        // Exactly one label, and for the first swing: the second swing, which came while the
        // screen was open, produced none.
        assertEquals("first", labels.single()["swingId"])
        // Four stored swings plus this one reach the configured 5, so the completion dialog shows.
        assertEquals("Model complete", dialogText(R.id.tvTitle))
        // The ring counts against the same configured target.
        assertTrue(shows(v(R.id.trainingProgressView), "5/5"))
    }

    @Test
    fun ballFlightSliderTakesSelectionsAndANewList() {
        nav(R.id.swingCatalogFragment)
        nav(R.id.ballFlightFragment, BallFlightFragment.buildArgs("Push Draw", isRightHanded = true))
        val slider = v<TextSlider>(R.id.secondTextSlider)
        // Laid out already, a selection applies at once.
        slider.selectItem(0)
        assertEquals("Fat", slider.getSelectedItem())
        // Four labels replace the three; the fourth cell can be picked.
        slider.setItems(listOf("A", "B", "C", "D"))
        idle()
        assertEquals(4, slider.findViewById<ViewGroup>(R.id.llTextViewVisibleContainer).childCount)
        slide(R.id.secondTextSlider, 3, cells = 4)
        assertEquals("D", slider.getSelectedItem())
        // An empty list leaves nothing to select; getSelectedItem() then returns the empty string.
        slider.setItems(emptyList())
        idle()
        assertEquals("", slider.getSelectedItem())
    }

    // ---- J32 / J33 ----

    private fun feedback(goodTempo: Boolean) = mapOf(
        "processingResult" to FeedbackProcessingResult.SUCCESS,
        "detailedBackSwingFeedback" to hashMapOf<String, Any?>("ideal" to 1.0, "result" to 1.02),
        "backSwing" to TempoResult.GOOD,
        "detailedDownSwingFeedback" to hashMapOf<String, Any?>("ideal" to 0.32, "result" to 0.40),
        "downSwing" to TempoResult.SLOW,
        "ratio" to RatioResult(if (goodTempo) 3.0 else 2.2, goodTempo, 3.0),
        "clubPath" to Constants.goodClubpathFeedback,
        "clubface" to Constants.closedClubfaceFeedback
    )

    private fun openTraining() {
        openCatalog()
        val shown = mutableListOf<Map<String, Any>>()
        // Captures the goals handed to the swing analyzer when training starts.
        val sub = PublisherOwn.didShowSwingAnalyzer.subscribe { shown += it }
        // The first tap on card 0 (the ready "Iron Draw") reveals its start button, which the
        // second tap presses.
        card(0).performClick()
        idle()
        card(0).findViewById<View>(R.id.btnStartTraining).performClick()
        idle()
        sub.dispose()
        // The catalog hands the model's stored goals on to the swing analyzer.
        assertEquals(-2.0, shown.single()["club_path_lower"])
        assertEquals(1.5, shown.single()["clubface_mean"])
        // Training starts at calibration, not directly at the training screen.
        assertEquals(R.id.calibrateFragment, activity.navController.currentDestination!!.id)
        // Calibration done, the calibration screen moves on with the arguments it was given.
        nav(R.id.swingTrainingFragment, activity.navController.currentBackStackEntry!!.arguments)
        assertTrue(current() is SwingTrainingFragment)
    }

    @Test
    fun j32_liveFeedbackFillsCardsPlaysAudioAndAddsSwingToModel() {
        // The three audio flags are set before the training screen opens so its feedback audio is
        // allowed to play.
        val storage: SharedStorage = koin.get()
        storage.isTrainingAudioEnabled = true
        storage.isTempoAudioEnabled = true
        storage.isClubfaceAudioEnabled = true
        openTraining()
        assertEquals("3.00", text(R.id.tvTempoGoal))
        swing("swing7")
        // One swing event raises the session count to 1 before any feedback comes in.
        assertEquals("1", text(R.id.tvSessionSwingCount))
        PublisherOwn.didSendFeedback.onNext(feedback(goodTempo = true))
        idle()
        assertEquals(Constants.goodTempoFeedback, text(R.id.tvTempoResultTitle))
        assertEquals(Constants.closedClubfaceFeedback, text(R.id.tvClubFaceResultTitle))
        assertEquals(Constants.goodClubpathFeedback, text(R.id.tvClubPathResultTitle))
        // With feedback shown, the values container replaces the goals container.
        assertEquals(View.VISIBLE, v<View>(R.id.containerValues).visibility)
        assertEquals(View.GONE, v<View>(R.id.goalsContainer).visibility)
        // A full second lets the queued clips play into the recorded sounds.
        idle(1000)
        assertTrue(sounds.containsAll(listOf(sound(R.raw.great_tempo), sound(R.raw.close_your_club_face))))
        // The path feedback is good, yet its clip is not played.
        assertFalse(sounds.contains(sound(R.raw.good_swing_path)))
        // The ball flew as the model's goal: the swing is added to the model.
        var added = 0
        // Counts additions to the model; with one confirm the expected count is exactly 1.
        val sub = PublisherOwn.didAddSwingToModel.subscribe { added++ }
        click(R.id.btnAddToCurrentModel)
        // Adding to the model first opens the ball-flight label screen with the model's flight.
        assertTrue(current() is BallFlightFragment)
        assertEquals("Draw", text(R.id.ballFlightTitle))
        click(R.id.btnConfirm)
        sub.dispose()
        assertEquals(1, added)
        assertTrue(current() is SwingTrainingFragment)
        // Back from the label screen, a lost sensor is still shown.
        activity.sendBroadcast(Intent(SensorInteractionService.Action.GATT_DISCONNECTED.action))
        idle()
        assertEquals(activity.getString(R.string.alert_connection_failed_title), dialogText(R.id.tvTitle))
    }

    @Test
    fun trainingSwingThatMissedTheGoalIsLabelledNotAdded() {
        // Same screen as j32, but the feedback below has a bad ratio (2.2 against an ideal of
        // 3.0).
        openTraining()
        swing("swing8")
        PublisherOwn.didSendFeedback.onNext(feedback(goodTempo = false))
        idle()
        assertEquals(Constants.badTempoFeedback, text(R.id.tvTempoResultTitle))
        val labels = mutableListOf<Map<String, Any>>()
        val sub = PublisherOwn.didAttachLabel.subscribe { labels += it }
        click(R.id.btnAddToCurrentModel)
        // Cell 2 of the third slider is the "Toe" that the label carries as centered_modifier.
        slide(R.id.thirdTextSlider, 2)
        click(R.id.btnConfirm)
        sub.dispose()
        // A missed goal sends a label for the feedback session, tied to the ready model, and does
        // not add to the model.
        assertEquals("feedback", labels.single()["session"])
        assertEquals("Toe", labels.single()["centered_modifier"])
        assertEquals(READY, labels.single()["model_id"])
    }

    @Test
    fun startTrainingNeedsEnoughGoodSwings() {
        openCatalog()
        // Card 1 is the in-progress model, whose four swings are too few to start training.
        card(1).performClick()
        idle()
        card(1).findViewById<View>(R.id.btnStartTraining).performClick()
        idle()
        assertEquals("Not enough good swings", dialogText(R.id.tvTitle))
        // The refusal keeps the app on the catalog and does not go to calibration.
        assertEquals(R.id.swingCatalogFragment, activity.navController.currentDestination!!.id)
    }

    @Test
    fun trainingScreenRingsFollowTheGoalTheStatusAndTheScreen() {
        // Merged into the ready model before training opens so the screen reads the changed
        // flight.
        FirebaseFirestore.getInstance().document("users/$UID/models/$READY")
            .set(mapOf("flight" to "Straight", "flight_modifier" to "Push"), SetOptions.merge())
        openTraining()
        swing("swing9")
        PublisherOwn.didSendFeedback.onNext(feedback(goodTempo = true))
        idle()
        // A straight flight pushed asks for an open path, as a pulled one asks for a closed one.
        assertEquals(ClubPathResult.OPEN, v<ClubPathCardView>(R.id.clubPathCard).idealClubPath)
        // The tempo ring's colour change is drawn at once.
        val ring = v<CircleProgress>(R.id.circleProgressTempo)
        // Clearing first ensures the invalidation checked below comes from setAccentRingColor
        // alone.
        shadowOf(ring).clearWasInvalidated()
        ring.setAccentRingColor(true)
        assertTrue(shadowOf(ring).wasInvalidated())
        // The processing status stays through a size change, and its timer stops with the screen.
        val triple = v<TripleProgress>(R.id.trainingProgressView)
        // A peak alone puts the ring into its processing status.
        PublisherOwn.didFindPeak.onNext(emptyMap())
        idle()
        // Growing the view by 10 px each way gives it a new size and layout pass; the status text
        // must still be drawn afterwards.
        triple.layout(triple.left, triple.top, triple.right + 10, triple.bottom + 10)
        assertTrue(shows(triple, "PROCESSING"))
        // The timer behind the status animation exists while the screen is shown.
        val timer = triple.animationDisposable!!
        // Leaving the screen must dispose that timer.
        nav(R.id.swingCatalogFragment)
        assertTrue(timer.isDisposed)
    }

    @Test
    fun j33_metronomePlaysTheModelsTempo() {
        openTraining()
        // Only sounds from the metronome should count from here on.
        sounds.clear()
        val players = mutableListOf<ShadowMediaPlayer>()
        // Records every MediaPlayer created from now on, so the last assertion can check their
        // final state.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        v<SwitchMaterial>(R.id.metronomeSwitch).isChecked = true
        // A single idle runs only what is due now: the first note, before any time passes.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(sound(R.raw.note_e)), sounds)
        // Backswing goal 1.0 s, downswing goal 0.32 s (midpoints of the model's bounds).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(sound(R.raw.note_a), sounds.last())
        // After the downswing goal of 320 ms, the third.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(320))
        assertEquals(sound(R.raw.note_c), sounds.last())
        v<SwitchMaterial>(R.id.metronomeSwitch).isChecked = false
        // With the switch off, five more seconds bring no further notes, so exactly three were
        // played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertEquals(3, sounds.size)
        // Each note's player is released once it has played.
        assertEquals(listOf(ShadowMediaPlayer.State.END), players.map { it.state }.distinct())
    }

    @Test
    fun onlyTopAudioPlaysTheFirstSwitchedOnMatchingFeedback() {
        val storage: SharedStorage = koin.get()
        storage.isTrainingAudioEnabled = true
        storage.isClubfaceAudioEnabled = true
        storage.isOnlyGoodFeedbackAudioEnabled = true
        storage.isOnlyTopFeedbackAudioEnabled = true
        // Clears the sounds from the launch so only this call's clip is compared.
        sounds.clear()
        // Tempo was good too, but its audio is switched off.
        FeedbackAudioManager(storage).getAllAudioFeedbackAndPlay(activity, Constants.goodTempoFeedback,
            Constants.goodBackswingFeedback, Constants.slowDownswingTempoFeedback, Constants.goodClubfaceFeedback,
            Constants.goodClubpathFeedback, true, true, false, true, true)
        // Waits a second for the clip to be played and recorded.
        idle(1000)
        // Only the clubface clip plays, although tempo and path were also good.
        assertEquals(listOf(sound(R.raw.good_club_face)), sounds)
    }

    @Test
    fun audioOfANewSwingReplacesThePlayingClipsAndPlayersAreReleased() {
        val storage: SharedStorage = koin.get()
        storage.isTrainingAudioEnabled = true
        storage.isTempoAudioEnabled = true
        storage.isClubfaceAudioEnabled = true
        val players = mutableListOf<ShadowMediaPlayer>()
        // Records every player this test creates so their count and final state can be checked.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        sounds.clear()
        // One manager instance takes both calls, so the second call finds the first call's clips
        // still in play.
        val audio = FeedbackAudioManager(storage)
        audio.getAllAudioFeedbackAndPlay(activity, Constants.goodTempoFeedback, Constants.goodBackswingFeedback,
            Constants.slowDownswingTempoFeedback, Constants.closedClubfaceFeedback, Constants.goodClubpathFeedback,
            true, true, false, false, true)
        // The next swing arrives while the first clip plays.
        audio.getAllAudioFeedbackAndPlay(activity, Constants.badTempoFeedback, Constants.goodBackswingFeedback,
            Constants.slowDownswingTempoFeedback, Constants.goodClubfaceFeedback, Constants.goodClubpathFeedback,
            false, true, false, true, true)
        idle(1000)
        // The first swing's tempo clip, then the second swing's tempo and clubface clips; the
        // first swing's clubface clip never plays.
        assertEquals(listOf(sound(R.raw.great_tempo), sound(R.raw.bad_tempo), sound(R.raw.good_club_face)), sounds)
        // Three players were created, one per clip played, and every one ended released.
        assertTrue(players.size == 3 && players.all { it.state == ShadowMediaPlayer.State.END })
    }

    // ---- J34 ----

    @Test
    fun j34_summaryShowsTheSessionsConsistency() {
        nav(R.id.swingCatalogFragment)
        // The app's own repository, so the session id and timestamp format match what the summary
        // reads.
        val repo: DataRepository = koin.get()
        val date = Date()
        // Creates the session the summary will read for the ready model.
        repo.createSession(date, READY)
        // The server's aggregates for this session: 5 swings, tempo 4, backswing 4, downswing 5.
        FirebaseFirestore.getInstance().document("users/$UID/sessions/${repo.createTimestampString(date)}")
            .set(mapOf("session_feedback_stats" to TrainingSeed.stats(5, 4),
                "session_end_timestamp" to date), SetOptions.merge())
        // 5 is the session's swing count, matching the five swings in the aggregates.
        nav(R.id.trainingSummaryFragment, SwingTrainingFragment.buildArgs(model(READY), 5))
        // Waits until the aggregates are loaded, because the labels fill in after the session
        // document is read.
        waitFor("the summary") { text(R.id.progressLabelDownswing) == "100%" }
        // A tempo count of 4 out of 5 swings reads as 80%.
        assertEquals("80%", text(R.id.progressLabelTempo))
        assertEquals("0%", text(R.id.progressLabelPath))
        assertEquals("Iron Draw", text(R.id.trainingSummaryTitle))
        assertEquals(View.VISIBLE, v<View>(R.id.trainingSummaryBottom).visibility)
        // A new value shows on the next draw; a wider view keeps its rings round.
        val perfect = v<TrainingProgressPerfectTempoDetails>(R.id.summaryPerfectTempoProgressView)
        val details = v<TrainingProgressDetails>(R.id.trainingProgressView)
        // Values set directly, not from the session: 0.5 is drawn as "50%" and 0.3 as "30%".
        perfect.updateProgressAndText(0.5f, 5, 10)
        details.updateProgressAndText(0.3f, 0.2f, 0.1f, 3, 10)
        assertTrue(shows(perfect, "50%") && shows(details, "30%"))
        for (ring in listOf(perfect, details)) {
            // Widening by 60 px with the height unchanged, then checking that every drawn arc's
            // oval still has equal width and height.
            ring.layout(ring.left, ring.top, ring.left + ring.width + 60, ring.bottom)
            val arcs = drawn(ring).let { c -> (0 until c.arcPaintHistoryCount).map { c.getDrawnArc(it).oval } }
            assertTrue(arcs.isNotEmpty() && arcs.all { it.width() == it.height() })
        }
        // Finishing returns to the catalog.
        click(R.id.btnFinish)
        assertEquals(R.id.swingCatalogFragment, activity.navController.currentDestination!!.id)
    }

    @Test
    fun summaryWithTooFewSwingsOffersBackOrExit() {
        openCatalog()
        // Two swings fall short: the message asks for 1 more, so the summary needs at least 3.
        nav(R.id.trainingSummaryFragment, SwingTrainingFragment.buildArgs(model(READY), 2))
        assertEquals("Take 1 more swings to see a summary of this session.", dialogText(R.id.tvMessage))
        // Confirming the dialog goes back to the catalog.
        dialog().findViewById<View>(R.id.btnConfirm).performClick()
        idle()
        assertEquals(R.id.swingCatalogFragment, activity.navController.currentDestination!!.id)
    }

    @Test
    fun modelScreenProgressKeepsItsStatusAndStopsWithTheScreen() {
        openCatalog()
        nav(R.id.swingModelFragment, bundleOf("trainModelKey" to model(IN_PROGRESS)))
        val progress = v<TrainingProgress>(R.id.trainingProgressView)
        // Clearing first ensures the invalidation checked next comes from setProgress alone.
        shadowOf(progress).clearWasInvalidated()
        progress.setProgress(0.5f)
        assertTrue(shadowOf(progress).wasInvalidated())
        progress.setStatusText(TrainingProgress.StatusText.PROCESS_SWING)
        // A 10 px size change after the status is set; the status must still be drawn.
        progress.layout(progress.left, progress.top, progress.right + 10, progress.bottom + 10)
        assertTrue(shows(progress, "PROCESSING"))
        // The status animation timer must be disposed once the model screen is left.
        val timer = progress.animationDisposable!!
        nav(R.id.swingCatalogFragment)
        assertTrue(timer.isDisposed)
    }

    // ---- J35 / J36 ----

    @Test
    fun j35_renameModelFromItsCard() {
        openCatalog()
        // Card 1 is "Wedge Center", whose name prefills the rename field.
        cardMenu(1, R.string.rename)
        assertEquals("Wedge Center", v<CtrlEditText>(R.id.etSwingName).text)
        // Lower case of the other model's name, so the rename check also does not depend on case.
        v<CtrlEditText>(R.id.etSwingName).text = "iron draw"
        click(R.id.btnRename)
        assertEquals("Swing name \"iron draw\" is already taken", v<CtrlEditText>(R.id.etSwingName).error)
        v<CtrlEditText>(R.id.etSwingName).text = "Wedge Left"
        click(R.id.btnRename)
        // The write and the list refresh happen asynchronously, so both are polled instead of read
        // once.
        waitFor("the new name") { doc("users/$UID/models/$IN_PROGRESS")?.get("name") == "Wedge Left" }
        waitFor("the renamed card") { names() == listOf("Iron Draw", "Wedge Left") }
    }

    @Test
    fun j36_deleteModelAfterConfirming() {
        openCatalog()
        // Card 0 is "Iron Draw", the ready model whose document is deleted below.
        cardMenu(0, R.string.delete)
        assertEquals("Delete swing model", dialogText(R.id.tvTitle))
        dialog().findViewById<View>(R.id.btnConfirm).performClick()
        // The document is gone and the catalog lists only the other model.
        waitFor("the deletion") { doc("users/$UID/models/$READY") == null && names() == listOf("Wedge Center") }
        assertEquals("Swing model deleted", ShadowToast.getTextOfLatestToast())
    }

    // ---- J37 ----

    @Test
    fun j37_trainingAudioSettingsAreStored() {
        val storage: SharedStorage = koin.get()
        // The training audio settings are reached from a view in the activity itself, not through
        // nav().
        activity.findViewById<View>(R.id.menuTrainingAudio).performClick()
        idle()
        // The per-type switches stay hidden until the main training audio switch is turned on.
        assertEquals(View.GONE, v<View>(R.id.trainingAudioTempo).visibility)
        click(R.id.trainingAudio)
        assertEquals(View.VISIBLE, v<View>(R.id.trainingAudioTempo).visibility)
        click(R.id.trainingAudioTempo)
        // Good feedback is switched on and then, by the next click, off again, as the assertions
        // below expect.
        click(R.id.trainingAudioGoodFeedback)
        click(R.id.trainingAudioBadFeedback)
        assertTrue(storage.isTrainingAudioEnabled && storage.isTempoAudioEnabled && storage.isOnlyBadFeedbackAudioEnabled)
        assertFalse(storage.isOnlyGoodFeedbackAudioEnabled)
        v<NumberPicker>(R.id.metronomeIntervalPicker).let { picker ->
            picker.value = 3
            // Setting value in code does not call the listener, so the shadow's listener is
            // invoked by hand with the new value 3.
            shadowOf(picker).onValueChangeListener.onValueChange(picker, 0, 3)
        }
        // Picker value 3 is stored as an interval of 10.
        assertEquals(10, storage.metronomeInterval)
    }

    @Test
    fun onlyTopFeedbackNeedsGoodOrBadFirst() {
        val storage: SharedStorage = koin.get()
        storage.isTrainingAudioEnabled = true
        nav(R.id.trainingAudioSettingsFragment)
        // Neither good-only nor bad-only feedback is on, so the top-feedback switch refuses.
        click(R.id.trainingAudioTopFeedback)
        assertFalse(v<SwitchMaterial>(R.id.trainingAudioTopFeedback).isChecked)
        assertFalse(storage.isOnlyTopFeedbackAudioEnabled)
        // The refusal explains itself in a dialog, and the stored flag stays off.
        assertEquals("Choose a feedback type", dialogText(R.id.tvTitle))
    }
}
