package com.privaria.golfer.stats

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.mikephil.charting.charts.Chart
import com.privaria.golfer.StartApp
import com.privaria.golfer.ui.MainActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Drives the app's screens in the statistics and games tests. */
object Screens {

    private val started = ArrayList<ActivityController<out Activity>>()

    /** The README's start (as StartApp.launch), signed in: the main screen. */
    fun main(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        while (intent != null) {
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            started += Robolectric.buildActivity(type, intent).setup()
            StartApp.idle()
            intent = shadowOf(app).nextStartedActivity
        }
        return started.last().get() as MainActivity
    }

    /** Saves the main screen's state as Android does when it stops it, and writes it to a Parcel. */
    fun saveStateToParcel(): Int {
        val state = Bundle()
        started.last().pause().saveInstanceState(state).resume()
        val parcel = Parcel.obtain()
        return try { state.writeToParcel(parcel, 0); parcel.dataSize() } finally { parcel.recycle() }
    }

    /** Ends the screens a test started, so none of them observes the next test's data. */
    fun close() {
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
    }

    fun texts(activity: Activity): List<String> = StartApp.visibleTexts(activity.window.decorView)

    /** Runs the main looper until [condition] holds; fails with the screen's texts otherwise. */
    fun waitFor(activity: Activity, what: String, condition: () -> Boolean) {
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("$what; screen shows ${texts(activity)}")
    }

    fun waitForText(activity: Activity, vararg wanted: String) =
        waitFor(activity, "expected ${wanted.toList()}") { texts(activity).containsAll(wanted.toList()) }

    /** The y values of every shown chart's data sets, one list per data set. */
    fun chartValues(activity: Activity): List<List<Float>> = views(activity.window.decorView)
        .filterIsInstance<Chart<*>>()
        .flatMap { chart ->
            chart.data?.dataSets.orEmpty().map { set -> (0 until set.entryCount).map { set.getEntryForIndex(it).y } }
        }

    /** Taps the nearest clickable view around the shown text. */
    fun click(activity: Activity, text: String) {
        waitForText(activity, text)
        var view: View? = views(activity.window.decorView).first { it is TextView && it.text.toString() == text }
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    fun views(view: View): List<View> = if (!view.isShown) emptyList()
    else listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
