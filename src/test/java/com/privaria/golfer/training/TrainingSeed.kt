package com.privaria.golfer.training

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.google.firebase.Timestamp
import com.google.firebase.auth.AuthServer
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.privaria.golfer.R
import com.privaria.golfer.StartApp
import com.privaria.golfer.services.SensorInteractionService
import com.privaria.golfer.ui.MainActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Test input for the training jobs: a signed-in user with two swing models, one in progress (easy
 * mode, landing zone Center, 4 good swings) and one ready (advanced, Draw, 12 good swings). The
 * swing counts and feedback stats come from a server this project does not hold, so they are
 * written here as that server would leave them.
 */
object TrainingSeed {
    const val EMAIL = "trainer@example.com"
    const val UID = "t1"
    const val IN_PROGRESS = "mProgress"
    const val READY = "mReady"

    fun ts(text: String): Timestamp = Timestamp(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text)!!)

    fun put(path: String, data: Map<String, Any?>) {
        FirebaseFirestore.getInstance().document(path).set(data)
    }

    fun doc(path: String) = FirebaseFirestore.readDocument(path)

    fun stats(swings: Int, good: Int) = mapOf(
        "feedback_swing_count" to swings, "perfect_swing_count" to good / 2, "great_swing_count" to 1,
        "good_swing_count" to 1, "tempo_good" to good, "back_swing_good" to good, "down_swing_good" to swings,
        "club_face_good" to good / 2, "club_path_good" to 0, "perfect_tempo_count" to good / 2
    )

    private fun model(name: String, club: String, time: String, count: Int, easy: Boolean, flight: String,
                      zone: String) = mapOf(
        "name" to name, "club" to club, "timestamp" to ts(time), "handedness" to "right",
        "flight" to flight, "flight_modifier" to "na", "goal_landing_zone" to zone,
        "easy_mode" to easy, "advanced_mode" to !easy, "model_swing_count" to count,
        "back_swing_lower" to 0.9, "back_swing_upper" to 1.1, "down_swing_lower" to 0.3,
        "down_swing_upper" to 0.34, "ratio_lower" to 2.8, "ratio_upper" to 3.2,
        "club_path_lower" to -2.0, "club_path_upper" to 2.0, "clubface_mean" to 1.5,
        "model_feedback_stats" to stats(count, count)
    )

    /** Empties the stand-ins, signs the user in and writes the two models and the user's stats. */
    fun seed() {
        FirebaseFirestore.reset()
        AuthServer.reset()
        AuthServer.addUser(EMAIL, "secret12", emailVerified = true, uid = UID)
        AuthServer.signIn(EMAIL)
        models(UID)
    }

    /** The user's stats and the two models, for the user [uid]. */
    fun models(uid: String) {
        put("users/$uid", mapOf("user_feedback_stats" to stats(16, 10), "total_swing_count" to 16))
        put("users/$uid/models/$IN_PROGRESS", model("Wedge Center", "PW", "2026-03-01 10:00", 4, true, "na", "Center"))
        put("users/$uid/models/$READY", model("Iron Draw", "7 Iron", "2026-03-02 10:00", 12, false, "Draw", "na"))
        Firebase.remoteConfig.fetchAndActivate()
    }

    /** The app from the README's start: splash, then the main screen of the signed-in user. */
    fun launchMain(): MainActivity {
        // The host binds the sensor service the screens ask for (no sensor is connected).
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(SensorInteractionService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SensorInteractionService::class.java), service.onBind(Intent()))
        return StartApp.launch() as MainActivity
    }

    fun idle(rounds: Int = 30) = StartApp.idle(rounds)

    /** Runs the main looper until the condition holds (io-thread work lands meanwhile). */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    fun current(activity: MainActivity): Fragment =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!

    fun navHostManager(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager

    fun <T : View> view(activity: MainActivity, id: Int): T = current(activity).requireView().findViewById(id)

    /** Records the raw sounds the app plays, by resource id. */
    fun recordSounds(): MutableList<DataSource> {
        val played = mutableListOf<DataSource>()
        ShadowMediaPlayer.setMediaInfoProvider { source -> played.add(source); ShadowMediaPlayer.MediaInfo(150, 0) }
        return played
    }

    fun sound(id: Int): DataSource = DataSource.toDataSource("android.resource://com.privaria.golfer/$id")
}
