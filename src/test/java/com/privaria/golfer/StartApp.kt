package com.privaria.golfer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: runs the manifest's launcher activity under Robolectric, through the
 * manifest's Application, follows the activities it starts, then prints the visible texts of the
 * screen that shows and writes a screenshot of it.
 *
 * Settings (system properties): start.link (a link the launcher is opened with),
 * start.screenshot (the PNG's path, default target/start-screen.png); the stand-ins read their own
 * (auth.seed, firestore.seed, storage.bucket, ...; see the README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun start() {
        val activity = launch()
        val texts = visibleTexts(activity.window.decorView)
        println("Screen: ${activity.javaClass.name}")
        texts.forEach { println("  | $it") }
        val file = File(System.getProperty("start.screenshot") ?: "target/start-screen.png")
        screenshot(activity, file)
        println("Screenshot: ${file.absolutePath}")
        assertNotNull(activity.window.decorView)
    }

    companion object {
        /** Starts the launcher activity and every activity it hands on to; returns the last. */
        fun launch(link: String? = System.getProperty("start.link")): Activity {
            val app = RuntimeEnvironment.getApplication()
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            link?.let { intent = Intent(Intent.ACTION_VIEW, Uri.parse(it)).setComponent(intent!!.component) }
            var activity: Activity? = null
            while (intent != null) {
                val type = Class.forName(intent!!.component!!.className).asSubclass(Activity::class.java)
                activity = Robolectric.buildActivity(type, intent).setup().get()
                idle()
                intent = shadowOf(app).nextStartedActivity
            }
            return activity!!
        }

        /** Runs the main looper until the tasks and posts the screen is waiting on are done. */
        fun idle(rounds: Int = 20) {
            repeat(rounds) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }

        fun visibleTexts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
            else -> emptyList()
        }

        fun screenshot(activity: Activity, file: File) {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
