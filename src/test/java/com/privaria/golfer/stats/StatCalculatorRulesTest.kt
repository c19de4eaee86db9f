package com.privaria.golfer.stats

import com.google.firebase.firestore.FirebaseFirestore
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.statistics.FeedbackConsistencyType
import com.privaria.golfer.statistics.FeedbackType
import com.privaria.golfer.statistics.Percentile
import com.privaria.golfer.statistics.StatCalculator
import com.privaria.golfer.statistics.getLifetimeConsistencyPerClub
import com.privaria.golfer.statistics.getLifetimeConsistencyPerSwing
import com.privaria.golfer.statistics.getLifetimeTopFeedbacks
import com.privaria.golfer.statistics.getSessionBallDistribution
import com.privaria.golfer.statistics.getSessionFeedbackConsistencies
import com.privaria.golfer.statistics.getSessionNamesAndModels
import com.privaria.golfer.statistics.getSessionTempoStats
import com.privaria.golfer.statistics.getSwingBallDistribution
import com.privaria.golfer.statistics.getSwingFeedbackConsistencyPerSession
import com.privaria.golfer.statistics.getSwingNamesClubsAndTimestamps
import com.privaria.golfer.statistics.getSwingTempoStats
import com.privaria.golfer.statistics.getSwingTopFeedbacks
import com.privaria.golfer.stats.StatsSeed.model
import com.privaria.golfer.stats.StatsSeed.put
import com.privaria.golfer.stats.StatsSeed.session
import com.privaria.golfer.stats.StatsSeed.stats
import com.privaria.golfer.stats.StatsSeed.ts
import com.privaria.golfer.utils.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.KoinComponent
import org.koin.core.context.stopKoin
import org.koin.core.get
import org.robolectric.RobolectricTestRunner

/** The calculators' rules, run on Firestore documents as the statistics server leaves them. */
@RunWith(RobolectricTestRunner::class)
class StatCalculatorRulesTest {

    @Before
    fun setUp() {
        // Every test starts from the same seed; puts inside a test only add to it.
        StatsSeed.signedInUser()
        StatsSeed.seedStats()
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun perClubSumsTheModelsOfAClubAndLeavesOutModelsUnderTheSwingThreshold() {
        // Driver Try has only 2 swings, under the threshold, so Driver is left out of the per-club
        // list.
        put("users/u1/models/m3", model("Driver Try", "Driver", "2026-03-02 12:00", stats(2, perfect = 2)))
        val perClub = StatsSeed.fetchedCalculator().getLifetimeConsistencyPerClub()
        assertEquals(listOf("7 Iron"), perClub.map { it.club })
        // 8 of 10 and 1 of 30 perfect give 9 of 40; tempo good 24 of 40; perfect tempo 10 of 40.
        with(perClub[0]) {
            // Each value is a sum over both models out of 40, rounded with halves going up:
            // backswing 7+12=19 gives 47.5 and so 48, downswing 6+9=15 gives 38, face 5+6=11 gives
            // 28, path 4+3=7 gives 18.
            assertEquals(listOf(23, 60, 48, 38, 28, 18, 25), listOf(overallPercentage, tempoPercentage,
                backswingPercentage, downswingPercentage, clubFacePercentage, clubPathPercentage, perfectTempoPercentage))
        }
    }

    @Test
    fun perSwingGivesEachModelItsOwnPercentagesSortedByName() {
        val perSwing = StatsSeed.fetchedCalculator().getLifetimeConsistencyPerSwing()
        // Names sort alphabetically, so Iron Draw comes first.
        assertEquals(listOf("Iron Draw", "Iron Fade"), perSwing.map { it.swingName })
        assertEquals(listOf(80, 90, 30), perSwing[0].let { listOf(it.overallPercentage, it.tempoPercentage, it.perfectTempoConsistency) })
        // Iron Fade has 1, 15 and 7 of 30, which round to 3, 50 and 23.
        assertEquals(listOf(3, 50, 23), perSwing[1].let { listOf(it.overallPercentage, it.tempoPercentage, it.perfectTempoConsistency) })
    }

    @Test
    fun userDocumentGivesClubCountsAndTopFeedbacks() {
        // The same user as read from the README's seed file by the Firestore stand-in.
        System.setProperty("firestore.seed", javaClass.getResource("/seeds/stats-games-firestore.json")!!.path)
        FirebaseFirestore.reset()
        // The property is cleared in finally even if the fetch fails, so the seed path does not
        // carry into later tests in the same JVM.
        val calc = try { StatsSeed.fetchedCalculator() } finally { System.clearProperty("firestore.seed") }
        assertEquals(40, calc.userStats!!.iron7)
        assertEquals(40, calc.userStats!!.swingCount)
        val top = calc.getLifetimeTopFeedbacks()
        assertEquals(Constants.goodTempoFeedback, top.tempo)
        assertEquals(Constants.goodBackswingFeedback, top.backswing)
        // Fast downswings (20) outnumber good (12) and slow (8) ones.
        assertEquals(Constants.slowDownswingTempoFeedback, top.downswing)
        assertEquals(Constants.goodClubfaceFeedback, top.clubFace)
        // Tempo holds the largest count of all categories (30), so it is the overall feedback.
        assertEquals(top.tempo, top.overall)
    }

    @Test
    fun sessionListIsNewestFirstAndLeavesOutSessionsWithoutModelOrEnoughSwings() {
        put("users/u1/sessions/clutch", mapOf("date" to ts("2026-03-06 09:00"), "is_clutch_mode_session" to true))
        // The clutch-mode session has no model and the short one only 2 swings; both are dropped.
        put("users/u1/sessions/short", session("m1", "2026-03-07 09:00", "2026-03-07 09:05", stats(2), listOf(1.0), listOf(0.3)))
        val sessions = StatsSeed.fetchedCalculator().getSessionNamesAndModels()
        // What remains is s3, s2, s1, newest first, named by their models m1, m2, m1.
        assertEquals(listOf("Iron Draw", "Iron Fade", "Iron Draw"), sessions.map { it.modelName })
        assertEquals(listOf(ts("2026-03-05 09:00"), ts("2026-03-04 09:00"), ts("2026-03-03 09:00")), sessions.map { it.timestamp })
    }

    @Test
    fun sessionDetailsAreFoundByTheSessionDate() {
        val calc = StatsSeed.fetchedCalculator()
        val date = ts("2026-03-03 09:00")
        // Session s1 has 4 swings, of which tempo 2, backswing 3, downswing 4, face 1 and path 0
        // are good.
        with(calc.getSessionFeedbackConsistencies(date)) {
            assertEquals(listOf(50, 75, 100, 25, 0), listOf(tempoPercentage, backswingPercentage,
                downswingPercentage, clubFacePercentage, clubPathPercentage))
        }
        with(calc.getSessionBallDistribution(date)) {
            // Ball counts come straight from s1's stats; consistency is its 1 perfect swing of 4.
            assertEquals(listOf(4, 1, 1, 2, 25), listOf(totalHit, perfectBallsHit, greatBallsHit, goodBallsHit, consistencyPercentage))
        }
        // Midpoint of the 25th (0.9) and 75th (1.1) percentile; tempo is the mean of the four ratios.
        with(calc.getSessionTempoStats(date)) {
            assertEquals(1.0, backswing, 1e-9)
            // Downswings 0.25, 0.3, 0.35, 0.4: floored indices 1 and 3 give 0.3 and 0.4, midpoint
            // 0.35.
            assertEquals(0.35, downswing, 1e-9)
            // Each ratio is one swing's backswing over its downswing, pairing the lists by
            // position, e.g. 0.8/0.25 = 3.2; the mean is about 2.95.
            assertEquals((3.2 + 3.0 + 1.0 / 0.35 + 2.75) / 4, tempo, 1e-9)
        }
    }

    @Test
    fun unknownSessionGivesZeros() {
        val calc = StatsSeed.fetchedCalculator()
        val other = ts("2026-01-01 00:00")
        // A date matching no session yields zeroed results rather than an exception.
        assertEquals(0, calc.getSessionBallDistribution(other).totalHit)
        assertEquals(0, calc.getSessionFeedbackConsistencies(other).tempoPercentage)
        assertEquals(0.0, calc.getSessionTempoStats(other).backswing, 0.0)
    }

    @Test
    fun withoutFetchedDocumentsTheCalculatorsReturnEmptyResults() {
        // getFirestoreData is never called here, so the calculator has no documents.
        val calc = StatCalculator(object : KoinComponent {}.get<DataRepository>())
        // Missing feedback comes back as the text na, and lists come back empty.
        assertEquals("na", calc.getLifetimeTopFeedbacks().overall)
        assertTrue(calc.getLifetimeConsistencyPerClub().isEmpty())
        assertTrue(calc.getSwingNamesClubsAndTimestamps().isEmpty())
        assertTrue(calc.getSwingFeedbackConsistencyPerSession("Iron Draw", FeedbackConsistencyType.overall).isEmpty())
        assertEquals("na", calc.getSwingTopFeedbacks("Iron Draw").tempo)
    }

    @Test
    fun swingDetailsComeFromTheModelAndItsSessions() {
        val calc = StatsSeed.fetchedCalculator()
        // m2's timestamp is later than m1's, so the newest model is listed first.
        assertEquals(listOf("Iron Fade", "Iron Draw"), calc.getSwingNamesClubsAndTimestamps().map { it.name })
        // The model's consistency comes from its own stats: 8 perfect of 10.
        assertEquals(80, calc.getSwingBallDistribution("Iron Draw").consistencyPercentage)
        // Sessions s1 (1 of 4 perfect) and s3 (3 of 6), oldest first.
        assertEquals(listOf(25, 50), calc.getSwingFeedbackConsistencyPerSession("Iron Draw", FeedbackConsistencyType.overall).map { it.consistency })
        // One entry per session: midpoint of the 25th/75th percentile, slowest, fastest.
        val tempo = calc.getSwingTempoStats("Iron Draw", FeedbackType.backswing)
        // s1's backswings 0.8 to 1.1 give midpoint 1.0, slowest 1.1, fastest 0.8; s3's three 0.8
        // values give 0.8 throughout. Rounding to two places removes floating-point noise.
        assertEquals(listOf(listOf(1.0, 1.1, 0.8), listOf(0.8, 0.8, 0.8)),
            tempo.map { t -> listOf(t.average, t.slowest, t.fastest).map { Math.round(it * 100) / 100.0 } })
        put("users/u1/models/m4", model("No Sessions", "PW", "2026-03-02 13:00", stats(3)))
        // A new calculator is fetched after m4 is written, so m4 is among its documents.
        val calc2 = StatsSeed.fetchedCalculator()
        // A model with no sessions still yields one entry, named na with consistency 0.
        assertEquals(listOf("na" to 0), calc2.getSwingFeedbackConsistencyPerSession("No Sessions", FeedbackConsistencyType.tempo).map { it.name to it.consistency })
    }

    @Test
    fun percentagesRoundToNearestAndPercentilesTakeTheFlooredIndex() {
        val calc = StatCalculator(object : KoinComponent {}.get<DataRepository>())
        // Percentages round to nearest; a zero total returns 0 instead of dividing by zero.
        assertEquals(listOf(33, 67, 0), listOf(calc.calculatePercentage(1, 3), calc.calculatePercentage(2, 3), calc.calculatePercentage(1, 0)))
        val data = arrayListOf(5.0, 1.0, 4.0, 2.0, 3.0)
        // The input is unsorted, yet the results follow the sorted order 1 to 5, so the data is
        // ranked before the floored index is taken; the middle value 3 is not picked.
        assertEquals(listOf(1.0, 2.0, 4.0, 5.0), Percentile.values().map { calc.calcPercentileValue(it, data) })
    }
}
