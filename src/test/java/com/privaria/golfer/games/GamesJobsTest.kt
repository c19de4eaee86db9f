/*
 * Drives the clutch-mode games tab under Robolectric, from setup through scoring to the results,
 * past-games and leaderboard screens. Each test starts from the store seeded in setUp, or writes
 * its own documents with put. It opens a screen through the Screens helpers and waits for visible
 * text before it clicks. It then checks dialogs, the scores on screen, or the documents the game
 * wrote to FirebaseFirestore. tearDown closes the screens and stops Koin, so the next test's app
 * start can start Koin again.
 */
package com.privaria.golfer.games

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.privaria.golfer.PublisherOwn
import com.privaria.golfer.R
import com.privaria.golfer.StartApp
import com.privaria.golfer.data.models.firebase.ModelsModel
import com.privaria.golfer.sensors.SwingProcessor
import com.privaria.golfer.stats.Screens
import com.privaria.golfer.stats.StatsSeed
import com.privaria.golfer.stats.StatsSeed.put
import com.privaria.golfer.ui.games.ClutchModeFragment
import com.privaria.golfer.ui.games.GameResultsFragment
import com.privaria.golfer.ui.games.SwingResultModel
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.FeedbackConstants.TempoResult
import com.privaria.golfer.utils.FeedbackConstants.TempoType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** J41-J45: the games tab on a seeded user with three ready models. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class GamesJobsTest {

    @Before
    fun setUp() {
        StatsSeed.signedInUser()
        StatsSeed.seedStats()
        // Adds a third model next to the seeded ones, so setup's wait for three names can finish
        // and the three-model minimum can be met.
        put("users/u1/models/m3", StatsSeed.model("Driver Try", "Driver", "2026-03-02 12:00", StatsSeed.stats(5)))
    }

    @After
    fun tearDown() {
        Screens.close()
        stopKoin()
    }

    /**
     * Opens the main activity on the clutch-mode setup screen and returns it only once all three
     * model names show, so later clicks by name find their rows.
     */
    private fun setup() = Screens.main().also {
        it.navigate(R.id.clutchModeSetupFragment)
        Screens.waitForText(it, "Iron Draw", "Iron Fade", "Driver Try")
    }

    @Test
    fun j41SetupWithGroupedSwingsStartsTheGame() {
        val activity = setup()
        // Turns on grouped swings in the options screen; pressing back returns to the model list,
        // which the next wait confirms has loaded again.
        Screens.click(activity, "Options")
        Screens.click(activity, activity.getString(R.string.clutch_mode_group_swings))
        activity.onBackPressed()
        Screens.waitForText(activity, "Iron Draw", "Iron Fade", "Driver Try")
        // Selects all three models in this order, so the first model in the game is Iron Draw.
        listOf("Iron Draw", "Iron Fade", "Driver Try").forEach { Screens.click(activity, it) }
        Screens.click(activity, activity.getString(R.string.clutch_mode_begin))
        // Grouped swings: the first model's four swings come first.
        Screens.waitForText(activity, "Model: Iron Draw", "Swing Taken: 0 / 10", "Club: 7 Iron", "Goal: Push Draw")
    }

    @Test
    fun j41FewerThanThreeSelectedModelsAreRefused() {
        // Only two models are selected before Begin, so the game must not start and a dialog must
        // explain why.
        val activity = setup()
        Screens.click(activity, "Iron Draw")
        Screens.click(activity, "Iron Fade")
        Screens.click(activity, activity.getString(R.string.clutch_mode_begin))
        val dialog = ShadowDialog.getLatestDialog()
        // Collects every visible text under the dialog's decor view and looks for the
        // not-enough-models message.
        assertTrue(StartApp.visibleTexts(dialog.window!!.decorView).contains(activity.getString(R.string.not_enough_models_selected)))
    }

    /**
     * Every model shares these tempo windows; the values in goodSwing fall inside them: 0.76 is in
     * 0.7–0.8, 0.25 is in 0.24–0.26 and a ratio of 3.04 is in 2.8–3.2.
     */
    private fun gameModel(id: String, name: String, club: String) = ModelsModel().apply {
        documentId = id; this.name = name; this.club = club; flight = "Draw"; flightModifier = "Push"
        backSwingLower = 0.7; backSwingUpper = 0.8; downSwingLower = 0.24; downSwingUpper = 0.26
        ratioLower = 2.8; ratioUpper = 3.2
    }

    /** A feedback map as the swing processor sends it for a swing that is good in all five parts. */
    private fun goodSwing(): Map<String, Any> = mapOf(
        "detailedBackSwingFeedback" to hashMapOf("type" to TempoType.BACKSWING, "ideal" to 0.75, "result" to 0.76),
        "detailedDownSwingFeedback" to hashMapOf("type" to TempoType.DOWNSWING, "ideal" to 0.25, "result" to 0.25),
        "backSwing" to TempoResult.GOOD, "downSwing" to TempoResult.GOOD,
        "ratio" to SwingProcessor.RatioResult(3.04, true, 3.0),
        "clubPath" to Constants.goodClubpathFeedback, "clubface" to Constants.goodClubfaceFeedback
    )

    @Test
    fun j42GameOfTenSwingsIsScoredSavedAndEndsOnTheResults() {
        val activity = Screens.main()
        val models = arrayListOf(gameModel("m1", "Iron Draw", "7 Iron"), gameModel("m2", "Iron Fade", "7 Iron"), gameModel("m3", "Driver Try", "Driver"))
        // Ten entries cycle through the three models with it % 3, giving m1, m2, m3, m1 and so on,
        // so the first swing belongs to Iron Draw.
        activity.navigate(R.id.clutchModeFragment, ClutchModeFragment.buildArgs(ArrayList((0 until 10).map { models[it % 3] }), true))
        Screens.waitForText(activity, "Model: Iron Draw", "Swing Taken: 0 / 10")
        // The game's arguments can be saved as Android saves a stopped screen.
        assertTrue(Screens.saveStateToParcel() > 0)
        // Each swing is pushed through the same publisher the swing processor uses, then the main
        // looper runs two idle passes so the screen can handle it before the next one.
        repeat(10) {
            PublisherOwn.didSendFeedback.onNext(goodSwing())
            StartApp.idle(2)
        }
        // Moves the main looper's clock on by 600 ms so delayed work posted at the end of the game
        // runs before the results are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // 35 for the first perfect swing, then 35 x 1.4 for each of the other nine.
        Screens.waitForText(activity, "SCORE: 476", "100 %")
        // The leaderboard document for u1 must hold the final score as the Double 476.0 among its
        // values.
        assertTrue(FirebaseFirestore.readDocument("clutch_mode_leaderboard/u1")!!.values.contains(476.0))
        // One results document is expected per swing, so exactly ten paths under the user's
        // sessions contain /results/.
        assertEquals(10, FirebaseFirestore.documentPaths().count { it.startsWith("users/u1/sessions/") && it.contains("/results/") })
    }

    /**
     * The number of good parts switches the flags by thresholds: good > 1 up to good > 4. With 5
     * every flag is true; with 0 only the fixed leading true stays.
     */
    private fun result(model: String, club: String, good: Int, score: Double) = SwingResultModel(
        model, club, 3.0, 0.75, 0.25, "", "", true, good > 1, good > 2, good > 3, good > 4,
        good > 2, good > 4, good > 3, good > 2, 0, score
    )

    @Test
    fun j43ResultsShowOverallCardScoreAndResultsByModel() {
        val activity = Screens.main()
        val results = arrayListOf(result("A", "7 Iron", 5, 35.0), result("B", "Driver", 4, 26.0),
            result("C", "PW", 3, 18.0), result("A", "7 Iron", 0, 0.0))
        // Four results whose scores add up as 35 + 26 + 18 + 0 = 79.
        activity.navigate(R.id.gameResultsFragment, GameResultsFragment.buildArgs(results))
        // 1 of 4 perfect, 3 of 4 with perfect tempo; 79 points with three models (x 1.0).
        Screens.waitForText(activity, "Overall", "25 %", "75 %", "SCORE: 79")
        assertTrue(Screens.saveStateToParcel() > 0)
        Screens.click(activity, activity.getString(R.string.game_results_by_model))
        val sheet = ShadowDialog.getLatestDialog()
        // The by-model sheet lists each model once; A has two results and only one of them is all
        // good, 1 of 2, hence 50 %.
        assertTrue(StartApp.visibleTexts(sheet.window!!.decorView).containsAll(listOf("A", "B", "C", "50 %")))
    }

    @Test
    fun j43ResultsOfTwoModelsAfterReturningAndASecondTap() {
        val activity = Screens.main()
        // Scores add up as 35 + 26 + 0 = 61.
        val results = arrayListOf(result("A", "7 Iron", 5, 35.0), result("B", "Driver", 4, 26.0), result("A", "7 Iron", 0, 0.0))
        activity.navigate(R.id.gameResultsFragment, GameResultsFragment.buildArgs(results))
        // Two models score as three do (x 1.0): 61.
        Screens.waitForText(activity, "SCORE: 61")
        // Forward and back: the same screen builds its view again.
        activity.navigate(R.id.gamesFragment)
        // Lets the games screen settle before the back-stack pop, so the results screen rebuilds
        // its view from its saved arguments.
        StartApp.idle()
        activity.navController.popBackStack()
        Screens.waitForText(activity, "SCORE: 61")
        // A second tap while the sheet is still open.
        repeat(2) { Screens.click(activity, activity.getString(R.string.game_results_by_swing)) }
        // After two taps the latest dialog's list must still hold one row per result, three in
        // all.
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.clutchGameDetailedResults)
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun j44PastGamesListAGameAndOpenItsResults() {
        // Session ids are digit strings; results hang below the session path.
        val session = "users/u1/sessions/20260306090000000"
        put(session, mapOf("date" to StatsSeed.ts("2026-03-06 09:00"), "is_clutch_mode_session" to true, "session_score" to 200.0))
        // Ten results: it < 5 marks five perfect swings (50%) and it < 8 marks eight perfect
        // tempos (80%), the two shares the list and the detail view show.
        repeat(10) {
            put("$session/results/r$it", mapOf("model" to listOf("Iron Draw", "Iron Fade", "Driver Try")[it % 3],
                "club" to "7 Iron", "tempo" to 3.0, "backswing" to 0.75, "downswing" to 0.25, "face" to "", "path" to "",
                "good_tempo" to true, "good_backswing" to true, "good_downswing" to true, "good_face" to (it < 5),
                "good_path" to (it < 5), "perfect_tempo" to (it < 8), "perfect_swing" to (it < 5),
                "great_swing" to (it < 5), "good_swing" to true, "swing_index" to it, "score" to 20.0))
        }
        val activity = Screens.main()
        activity.navigate(R.id.gamesFragment)
        // The stats chip switches the games tab to its past-games list.
        Screens.click(activity, activity.getString(R.string.games_chip_stats))
        Screens.waitForText(activity, "Score: 200", "Date: 03/06/2026", "Total Swings: 10", "50%", "80%")
        // Tapping the listed game opens its results, which must repeat the same score and shares.
        Screens.click(activity, "Score: 200")
        Screens.waitForText(activity, "SCORE: 200", "50 %", "80 %")
    }

    @Test
    fun j45LeaderboardRanksUsersByTheirBestScore() {
        // Each leaderboard document holds a username plus one score per session id; u2 has two
        // scores, and the row must use the higher one, 200.
        put("clutch_mode_leaderboard/u1", mapOf("username" to "Ann", "20260306090000000" to 120.5))
        put("clutch_mode_leaderboard/u2", mapOf("username" to "Bob", "20260305090000000" to 150.0, "20260306100000000" to 200.0))
        val activity = Screens.main()
        activity.navigate(R.id.gamesFragment)
        Screens.click(activity, activity.getString(R.string.games_chip_leaderboards))
        Screens.waitFor(activity, "leaderboard rows") { Screens.texts(activity).containsAll(listOf("Bob", "Ann")) }
        // Skips every text before the first rank label "1"; the next six are rank, name and score
        // for two rows, with 120.5 shown without its fraction.
        val rows = Screens.texts(activity).dropWhile { it != "1" }
        assertEquals(listOf("1", "Bob", "200", "2", "Ann", "120"), rows.take(6))
    }

    @Test
    fun j45LeaderboardLeftBeforeItsStandingsArrive() {
        put("clutch_mode_leaderboard/u2", mapOf("username" to "Bob", "20260305090000000" to 150.0))
        // Collects uncaught exceptions on the test thread, so a standings callback that runs after
        // its screen is gone fails the final assertion and does not abort the run.
        val errors = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        thread.setUncaughtExceptionHandler { _, e -> errors += e }
        try {
            val activity = Screens.main()
            activity.navigate(R.id.gamesFragment)
            StartApp.idle()
            // The games fragment is the primary navigation fragment of the nav host's child
            // fragment manager.
            val games = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
                .childFragmentManager.primaryNavigationFragment!!
            // Leaderboards, then games again, before the standings come in.
            listOf(R.id.chipLeaderboards, R.id.chipGames).forEach {
                // Each chip click is followed by executePendingTransactions, so the child screen
                // switches at once, before the standings query can answer.
                activity.findViewById<View>(it).performClick()
                games.childFragmentManager.executePendingTransactions()
            }
            StartApp.idle()
        } finally {
            // The earlier handler is restored even if the body throws, so later tests keep the
            // default handling.
            thread.uncaughtExceptionHandler = handler
        }
        // Comparing against an empty list prints any caught exceptions in the failure message.
        assertEquals(emptyList<Throwable>(), errors)
    }
}
