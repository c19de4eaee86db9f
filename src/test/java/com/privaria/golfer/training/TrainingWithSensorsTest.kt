/*
 * Robolectric tests that drive the app from sign-in through calibration using the sensor rig and
 * then feed one recorded swing through the wrist sensor. start prepares each test: the Rx
 * computation scheduler is swapped, the rig signs in, the seed models are written, sounds are
 * captured, the validator is switched off and both sensors are paired.
 * fromCatalogThroughCalibration then opens a catalog card, presses one of its buttons and
 * calibrates. After that, each test checks what the swing produces on screen, in Firestore
 * documents or on the feedback publisher. tearDown resets the Rx hooks and stops Koin, so the next
 * test starts from fresh globals.
 */
package com.privaria.golfer.training

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.privaria.golfer.R
import com.privaria.golfer.PublisherOwn
import com.privaria.golfer.sensors.SwingProcessor
import com.privaria.golfer.ui.MainActivity
import com.privaria.golfer.ui.swing_training.SwingTrainingFragment
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.view.CtrlDialog
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.util.DataSource
import com.privaria.golfer.Shared
import com.privaria.golfer.sensors.SensorRig
import com.privaria.golfer.ui.landing_zone.LandingZoneFragment
import com.privaria.golfer.ui.swing_model.SwingModelFragment
import com.privaria.golfer.utils.SharedStorage
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.KoinComponent
import org.koin.core.context.stopKoin
import org.koin.core.get
import org.robolectric.RobolectricTestRunner

/** J30 from the start with the sensor stand-in: the worn sensors' swings recorded into a model. */
@RunWith(RobolectricTestRunner::class)
class TrainingWithSensorsTest {
    private val rig = SensorRig()
    /**
     * Handed to RxJavaPlugins in start, so the calibration's timed wait only moves when
     * rig.calibrate advances this scheduler.
     */
    private val computation = TestScheduler()
    private var sounds = mutableListOf<DataSource>()

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        stopKoin()
    }

    /**
     * Scans every stored document path for swing documents under the user's sessions. It keeps
     * only those labelled Center from a training session, so swings stored under other zones or
     * session types are not counted.
     */
    private fun labelledSwings(uid: String) = FirebaseFirestore.documentPaths()
        .filter { it.startsWith("users/$uid/sessions/") && it.contains("/swings/") }
        .mapNotNull { FirebaseFirestore.readDocument(it) }
        .filter { it["selected_landing_zone"] == "Center" && it["session"] == "training" }

    /** Signed in with the two models, both sensors paired; the validator off. */
    private fun start(): MainActivity {
        // The calibration's 5 s wait runs on a clock the test moves.
        RxJavaPlugins.setComputationSchedulerHandler { computation }
        // The computation handler is set before this call, so any computation scheduler the app
        // asks for from here on is the test scheduler.
        val activity = rig.start()
        TrainingSeed.models(FirebaseAuth.getInstance().currentUser!!.uid)
        sounds = TrainingSeed.recordSounds()
        // The validator (TensorFlow Lite) cannot run here; Shared may hold an earlier test's storage.
        object : KoinComponent {}.get<SharedStorage>().isValidatorEnabled = false
        (Shared.swingParser.javaClass.getDeclaredField("sharedStorage").apply { isAccessible = true }
            .get(Shared.swingParser) as SharedStorage).isValidatorEnabled = false
        rig.pairBoth()
        return activity
    }

    /** Catalog card [position]: expand it, press [button], calibrate the worn sensors. */
    private fun fromCatalogThroughCalibration(activity: MainActivity, position: Int, button: Int) {
        activity.navController.navigate(R.id.swingCatalogFragment)
        // The catalog must show both seeded models before a position is picked, or the clicks
        // below could hit a missing card.
        rig.waitUntil("the catalog") { (activity.findViewById<RecyclerView>(R.id.rvCatalog)?.adapter?.itemCount ?: 0) == 2 }
        val list = activity.findViewById<RecyclerView>(R.id.rvCatalog)
        list.scrollToPosition(position)
        // The holder exists only once the list has laid out after scrolling. Without this idle,
        // findViewHolderForAdapterPosition gives null and the !! throws.
        rig.idle(300)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        rig.idle(300)
        // The holder is looked up again after the first click expanded the card, because the
        // button is pressed inside that expanded card.
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(button).performClick()
        rig.waitUntil("the calibration screen") { activity.navController.currentDestination?.id == R.id.calibrateFragment }
        rig.calibrate(computation)
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun j30_recordsStandInSensorSwingsIntoTheModel() {
        val activity = start()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The assertions below expect the in-progress model at catalog position 1.
        fromCatalogThroughCalibration(activity, 1, R.id.btnImproveBaseline)
        rig.waitUntil("the model screen") { rig.currentFragment() is SwingModelFragment }

        // A swing: a beep, then the app asks where the ball landed; it landed at the goal (Center).
        rig.wrist.sendSamples(rig.swing())
        rig.waitUntil("the landing zone screen") { rig.currentFragment() is LandingZoneFragment }
        assertTrue(sounds.contains(TrainingSeed.sound(R.raw.beep)))
        // The landing zone screen fills its title after it appears, so the looper runs before the
        // title is read.
        rig.idle(500)
        assertEquals("Center", text(activity, R.id.landingZoneTitle))
        activity.findViewById<View>(R.id.btnConfirm).performClick()
        rig.waitUntil("back on the model screen") { rig.currentFragment() is SwingModelFragment }
        assertEquals("1", text(activity, R.id.tvTotalValue))
        // The labelled swing is written after the screen returns, so the test waits for it rather
        // than reading at once.
        rig.waitUntil("the labelled swing stored") { labelledSwings(uid).size == 1 }
        val swing = labelledSwings(uid).single()
        assertEquals(TrainingSeed.IN_PROGRESS, swing["model_id"])
        assertEquals("attachLabels", swing["action"])
        assertEquals("PW", swing["club"])
        // 4 good swings before plus this one are fewer than required: the "not complete" dialog.
        activity.findViewById<View>(R.id.tvFinishTraining).performClick()
        rig.idle()
        assertEquals("Model not complete", (ShadowDialog.getLatestDialog() as CtrlDialog).findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun j32_standInSensorSwingGivesLiveFeedback() {
        val activity = start()
        fromCatalogThroughCalibration(activity, 0, R.id.btnStartTraining)
        rig.waitUntil("the training screen") { rig.currentFragment() is SwingTrainingFragment }
        val feedback = mutableListOf<Map<String, Any>>()
        // The subscriber and the waiting loop both touch the list, so every access holds its lock.
        val sub = PublisherOwn.didSendFeedback.subscribe { synchronized(feedback) { feedback.add(it) } }
        rig.wrist.sendSamples(rig.swing())
        rig.waitUntil("the feedback") { synchronized(feedback) { feedback.isNotEmpty() } && text(activity, R.id.tvSessionSwingCount) == "1" }
        rig.idle(300)
        // Disposed before reading, so later feedback cannot change the list while it is checked.
        sub.dispose()
        val sent = synchronized(feedback) { feedback.first() }
        assertEquals(sent["clubPath"], text(activity, R.id.tvClubPathResultTitle))
        assertEquals(sent["clubface"], text(activity, R.id.tvClubFaceResultTitle))
        val ratio = sent["ratio"] as SwingProcessor.RatioResult
        // The tempo title shows the good or the bad text, depending on whether the sent ratio
        // result was good.
        assertEquals(if (ratio.good) Constants.goodTempoFeedback else Constants.badTempoFeedback, text(activity, R.id.tvTempoResultTitle))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.containerValues).visibility)
    }
}
