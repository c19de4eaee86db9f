package com.privaria.golfer.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.AuthServer
import com.privaria.golfer.R
import com.privaria.golfer.ui.MainActivity
import com.privaria.golfer.ui.activity.auth.AuthActivity
import com.privaria.golfer.ui.activity.splash.SplashActivity
import com.privaria.golfer.utils.view.CtrlEditText
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What the auth tests share: accounts in the auth stand-in, the start, typing, waiting. */
object Auth {
    const val EMAIL = "ann@example.com"
    const val PASSWORD = "secret123"

    fun account(verified: Boolean = true, email: String = EMAIL): String {
        AuthServer.reset()
        return AuthServer.addUser(email, PASSWORD, verified)
    }

    /** Opens the launcher (with [link] as its data, if given) and returns the intent it hands on. */
    fun splash(link: String? = null): Intent {
        val intent = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        link?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
        var next: Intent? = null
        waitUntil("splash to hand on") { next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next != null }
        return next!!
    }

    /** The signed-out start: splash, then the auth screen it opens (with [intent], if given). */
    fun authScreen(intent: Intent = splash()): AuthActivity {
        assertEquals(AuthActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    fun destination(activity: AuthActivity) = activity.navController.currentDestination?.id

    fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<CtrlEditText>(id).text = text
    }

    fun error(activity: Activity, id: Int): String? = activity.findViewById<CtrlEditText>(id).error

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds (background work posts back to it), or fails after 30 s. */
    fun waitUntil(what: String, done: () -> Boolean) {
        repeat(3000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    fun waitForToast(text: String) = waitUntil("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    fun dialogTitle(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvTitle)?.text?.toString()

    /** Waits until the activity starts MainActivity (the signed-in screen). */
    fun waitForMain(activity: Activity) = waitUntil("MainActivity to start") {
        shadowOf(activity).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name
    }
}
