package com.privaria.golfer.stats

import android.os.Looper
import com.google.firebase.Timestamp
import com.google.firebase.auth.AuthServer
import com.google.firebase.firestore.FirebaseFirestore
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.statistics.StatCalculator
import org.junit.Assert.assertTrue
import org.koin.core.KoinComponent
import org.koin.core.get
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Test input for the statistics and games jobs: a signed-in user and the Firestore documents the
 * app reads. The aggregated fields (feedback stats, swing lists, club counts) come from a server
 * this project does not hold, so they are written here as that server would leave them.
 */
object StatsSeed {
    const val EMAIL = "golfer@example.com"
    const val UID = "u1"

    /** Empties the Firestore and sign-in stand-ins and signs a verified user in. */
    fun signedInUser(): String {
        FirebaseFirestore.reset()
        AuthServer.reset()
        AuthServer.addUser(EMAIL, "secret12", emailVerified = true, uid = UID)
        AuthServer.signIn(EMAIL)
        return UID
    }

    fun put(path: String, data: Map<String, Any?>) {
        FirebaseFirestore.getInstance().document(path).set(data)
    }

    fun ts(text: String): Timestamp = Timestamp(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text)!!)

    /** A feedback-stats map with the server's keys. */
    fun stats(
        swings: Int, perfect: Int = 0, great: Int = 0, good: Int = 0, tempoGood: Int = 0, tempoBad: Int = 0,
        backGood: Int = 0, backFast: Int = 0, backSlow: Int = 0, downGood: Int = 0, downFast: Int = 0,
        downSlow: Int = 0, faceGood: Int = 0, faceOpen: Int = 0, faceClose: Int = 0, pathGood: Int = 0,
        pathInToOut: Int = 0, pathOutToIn: Int = 0, perfectTempo: Int = 0
    ) = mapOf(
        "feedback_swing_count" to swings, "perfect_swing_count" to perfect, "great_swing_count" to great,
        "good_swing_count" to good, "tempo_good" to tempoGood, "tempo_bad" to tempoBad,
        "back_swing_good" to backGood, "back_swing_fast" to backFast, "back_swing_slow" to backSlow,
        "down_swing_good" to downGood, "down_swing_fast" to downFast, "down_swing_slow" to downSlow,
        "club_face_good" to faceGood, "club_face_open" to faceOpen, "club_face_close" to faceClose,
        "club_path_good" to pathGood, "club_path_swing_in_to_out" to pathInToOut,
        "club_path_swing_out_to_in" to pathOutToIn, "perfect_tempo_count" to perfectTempo
    )

    fun model(
        name: String, club: String, time: String, feedback: Map<String, Any?>, flight: String = "Draw",
        modifier: String = "Push", advanced: Boolean = true, easy: Boolean = false, zone: String = "na"
    ) = mapOf(
        "name" to name, "club" to club, "timestamp" to ts(time), "handedness" to "Right",
        "flight" to flight, "flight_modifier" to modifier, "goal_landing_zone" to zone,
        "easy_mode" to easy, "advanced_mode" to advanced, "model_swing_count" to 10,
        "back_swing_lower" to 0.7, "back_swing_upper" to 0.8, "down_swing_lower" to 0.24,
        "down_swing_upper" to 0.26, "ratio_lower" to 2.8, "ratio_upper" to 3.2,
        "model_feedback_stats" to feedback
    )

    fun session(modelId: String, date: String, end: String, feedback: Map<String, Any?>,
                back: List<Double>, down: List<Double>) = mapOf(
        "model_id" to modelId, "date" to ts(date), "session_end_timestamp" to ts(end),
        "device_model" to "robolectric", "session_feedback_stats" to feedback,
        "back_swing_list" to back, "down_swing_list" to down
    )

    /**
     * The statistics seed: two models (both 7 Iron) and three sessions.
     * Lifetime per club: 7 Iron perfect 9 of 40 = 23 %; per swing "Iron Draw" 80 %, "Iron Fade" 3 %.
     * Session s1 (Iron Draw): tempo 50 %, backswing 75 %, downswing 100 %, face 25 %, path 0 %,
     * consistency 25 %, averages backswing 1.00s, downswing 0.35s, tempo 2.95.
     */
    fun seedStats(uid: String = UID) {
        put("users/$uid", mapOf(
            "user_feedback_stats" to stats(40, perfect = 9, tempoGood = 30, tempoBad = 10, backGood = 20,
                backFast = 5, backSlow = 15, downGood = 12, downFast = 20, downSlow = 8, faceGood = 25,
                faceOpen = 10, faceClose = 5, pathGood = 18, pathInToOut = 12, pathOutToIn = 10),
            "7 Iron" to 40, "total_swing_count" to 40
        ))
        put("users/$uid/models/m1", model("Iron Draw", "7 Iron", "2026-03-01 10:00",
            stats(10, perfect = 8, great = 1, good = 1, tempoGood = 9, backGood = 7, downGood = 6,
                faceGood = 5, pathGood = 4, perfectTempo = 3)))
        put("users/$uid/models/m2", model("Iron Fade", "7 Iron", "2026-03-02 10:00",
            stats(30, perfect = 1, tempoGood = 15, backGood = 12, downGood = 9, faceGood = 6,
                pathGood = 3, perfectTempo = 7), flight = "Fade", modifier = "Pull"))
        put("users/$uid/sessions/s1", session("m1", "2026-03-03 09:00", "2026-03-03 09:30",
            stats(4, perfect = 1, great = 1, good = 2, tempoGood = 2, backGood = 3, downGood = 4,
                faceGood = 1, pathGood = 0, perfectTempo = 1),
            listOf(0.8, 0.9, 1.0, 1.1), listOf(0.25, 0.3, 0.35, 0.4)))
        put("users/$uid/sessions/s2", session("m2", "2026-03-04 09:00", "2026-03-04 09:40",
            stats(5, perfect = 1, tempoGood = 1, perfectTempo = 1),
            listOf(0.7, 0.75, 0.8, 0.85, 0.9), listOf(0.2, 0.25, 0.3, 0.35, 0.4)))
        put("users/$uid/sessions/s3", session("m1", "2026-03-05 09:00", "2026-03-05 09:20",
            stats(6, perfect = 3, tempoGood = 3, perfectTempo = 2),
            listOf(0.8, 0.8, 0.8), listOf(0.3, 0.3, 0.3)))
    }

    /** A calculator over the signed-in user's documents, after all three fetches have landed. */
    fun fetchedCalculator(): StatCalculator {
        val calc = StatCalculator(object : KoinComponent {}.get<DataRepository>())
        calc.getFirestoreData()
        awaitFetched(calc)
        return calc
    }

    fun awaitFetched(calc: StatCalculator) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (calc.calcDataFetched.value == true && calc.sessionStats != null) return
            Thread.sleep(10)
        }
        assertTrue("statistics were not fetched", false)
    }
}
