package com.privaria.golfer.stats

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.privaria.golfer.R
import com.privaria.golfer.StartApp
import com.privaria.golfer.ui.view.ConsistencyView
import com.privaria.golfer.utils.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** J38-J40: the statistics tab on a seeded user (two models, three sessions; see StatsSeed). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class StatisticsJobsTest {

    @Before
    fun setUp() {
        StatsSeed.signedInUser()
    }

    @After
    fun tearDown() {
        Screens.close()
        stopKoin()
    }

    @Test
    fun j38LifetimeStatisticsShowTopFeedbacksAndConsistencyPercentages() {
        StatsSeed.seedStats()
        val activity = Screens.main()
        activity.navigate(R.id.statisticsFragment)
        Screens.waitForText(activity, Constants.goodTempoFeedback, Constants.slowDownswingTempoFeedback)
        // Tempo consistency per club (perfect tempo 10 of 40), per swing (30 %, 23 %), then the
        // overall consistency per club (9 of 40 perfect) and per swing.
        Screens.waitFor(activity, "lifetime charts") {
            Screens.chartValues(activity).containsAll(listOf(listOf(25f), listOf(30f, 23f), listOf(23f), listOf(80f, 3f)))
        }
        // The first section's zoom opens it in the bottom sheet.
        Screens.click(activity, activity.getString(R.string.stats_zoom))
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(StartApp.visibleTexts(sheet).contains(activity.getString(R.string.tempo_consistency_per_club).uppercase(Locale.ROOT)))
        // A second tap while the sheet is still open keeps that sheet.
        Screens.click(activity, activity.getString(R.string.stats_zoom))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun j38UserWithoutDataSeesTheEmptyState() {
        val activity = Screens.main()
        activity.navigate(R.id.statisticsFragment)
        Screens.waitFor(activity, "empty state") {
            activity.findViewById<ConstraintLayout>(R.id.layoutLifetimeEmpty)?.visibility == View.VISIBLE
        }
        assertTrue(Screens.texts(activity).contains(activity.getString(R.string.once_you_have_completed_nm, 3)))
    }

    @Test
    fun j39TrainedSwingsListAndAModelsDetails() {
        StatsSeed.seedStats()
        val activity = Screens.main()
        activity.navigate(R.id.statisticsFragment)
        Screens.click(activity, activity.getString(R.string.stats_chip_training))
        Screens.waitForText(activity, "Iron Draw", "7 Iron; Flight: Push Draw", "Iron Fade", "7 Iron; Flight: Pull Fade")
        Screens.click(activity, "Iron Draw")
        // Feedback consistency of the model: tempo 9, backswing 7, downswing 6, face 5, path 4 of 10.
        Screens.waitFor(activity, "model details") {
            Screens.chartValues(activity).contains(listOf(90f, 70f, 60f, 50f, 40f))
        }
        assertTrue(Screens.texts(activity).contains(Constants.goodTempoFeedback))
        // The zoom tapped twice before the sheet closes.
        repeat(2) { Screens.click(activity, activity.getString(R.string.stats_zoom)) }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun j40SessionsListAndASessionsDetails() {
        StatsSeed.seedStats()
        val activity = Screens.main()
        activity.navigate(R.id.statisticsFragment)
        Screens.click(activity, activity.getString(R.string.stats_chip_session))
        Screens.waitForText(activity, "Mar 05 09:00 - 09:20", "Mar 04 09:00 - 09:40", "Mar 03 09:00 - 09:30")
        val titles = Screens.texts(activity).filter { it.startsWith("Mar 0") }
        assertEquals(listOf("Mar 05 09:00 - 09:20", "Mar 04 09:00 - 09:40", "Mar 03 09:00 - 09:30"), titles)
        Screens.click(activity, "Mar 03 09:00 - 09:30")
        // Averages of session s1 and its feedback consistency: tempo 50, back 75, down 100, face 25, path 0.
        Screens.waitForText(activity, "2.95", "1.00s", "0.35s")
        assertTrue(Screens.chartValues(activity).contains(listOf(50f, 75f, 100f, 25f, 0f)))
        // The zoom tapped twice before the sheet closes.
        repeat(2) { Screens.click(activity, activity.getString(R.string.stats_zoom)) }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun consistencyChipsKeepTheirOwnMarginsAndAViewBuiltInCodeStarts() {
        StatsSeed.seedStats()
        val activity = Screens.main()
        activity.navigate(R.id.statisticsFragment)
        Screens.waitForText(activity, Constants.goodTempoFeedback)
        // The per-club section has six chips: 8dp before the first, 8dp after all but the last.
        val chips = Screens.views(activity.window.decorView).filterIsInstance<ConsistencyView>()
            .map { it.findViewById<LinearLayout>(R.id.layoutTopTitles) }.first { it.childCount == 6 }
        val gap = (8 * activity.resources.displayMetrics.density).toInt()
        val margins = (0 until 6).map { (chips.getChildAt(it).layoutParams as ViewGroup.MarginLayoutParams).let { p -> p.leftMargin to p.rightMargin } }
        assertEquals(listOf(gap to gap) + List(4) { 0 to gap } + listOf(0 to 0), margins)
        // Built in code, the view has no titles attribute and starts with its default chips.
        assertEquals(2, ConsistencyView(activity).findViewById<LinearLayout>(R.id.layoutTopTitles).childCount)
    }
}
