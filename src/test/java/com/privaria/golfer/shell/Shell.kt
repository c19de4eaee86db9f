package com.privaria.golfer.shell

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.google.android.gms.auth.api.signin.GoogleAccountPicker
import com.google.firebase.auth.AuthServer
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.JsonParser
import com.privaria.golfer.R
import com.privaria.golfer.StartApp
import com.privaria.golfer.auth.Auth
import com.privaria.golfer.ui.MainActivity
import com.privaria.golfer.utils.view.CtrlEditText
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** What the shell and account tests share: accounts in the auth stand-in, the signed-in start, waiting. */
object Shell {
    const val EMAIL = "ann@example.com"
    const val PASSWORD = "secret123"

    /** Empties the stand-ins, adds an account (its users/{uid} document too) and signs the app in as it. */
    fun signedIn(providers: List<String> = listOf("password"), password: String? = PASSWORD): String {
        AuthServer.reset()
        FirebaseFirestore.reset()
        val uid = AuthServer.addUser(EMAIL, password, true, providers, "Ann")
        FirebaseFirestore.getInstance().document("users/$uid").set(mapOf("privacyOpt" to false))
        AuthServer.signIn(EMAIL)
        return uid
    }

    /** The README's start (launcher, then the activities it opens), signed in: the main screen. */
    fun startMain(): MainActivity = StartApp.launch(null) as MainActivity

    /** Runs the main looper until [done] holds, as the auth tests wait. */
    fun waitUntil(what: String = "condition", done: () -> Boolean) = Auth.waitUntil(what, done)

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun destination(activity: MainActivity) = activity.navController.currentDestination?.id

    fun currentFragment(activity: MainActivity): Fragment? =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    /** Opens My Account from the drawer and waits for the profile to show. */
    fun openMyAccount(activity: MainActivity) {
        click(activity, R.id.menuMyAccount)
        waitUntil("profile") { activity.findViewById<View>(R.id.btnGoogleToggleContainer)?.hasOnClickListeners() == true }
    }

    /** The re-authentication dialog: types [password] and submits it. */
    fun submitPassword(password: String): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<CtrlEditText>(R.id.etPassword).text = password
        dialog.findViewById<View>(R.id.btnSubmit).performClick()
        return dialog
    }

    /** Answers the Google account picker the screen opened with the account of [email]. */
    fun pickGoogleAccount(activity: Activity, email: String = EMAIL) {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            GoogleAccountPicker.pick(started.intent, email, "Ann"))
    }

    /** Runs [block] while the Remote Config stand-in serves its template with [key] set to [value], as the server's config would. */
    fun <T> withRemoteConfig(key: String, value: String, block: () -> T): T {
        val template = JsonParser.parseString(Shell::class.java.getResource("/remote_config_template.json")!!.readText()).asJsonObject
        template.getAsJsonObject("parameters").getAsJsonObject(key).getAsJsonObject("defaultValue")
            .addProperty("value", value)
        val file = File.createTempFile("remote_config", ".json").apply { deleteOnExit(); writeText(template.toString()) }
        System.setProperty("remoteconfig.template", file.path)
        try {
            return block()
        } finally {
            System.clearProperty("remoteconfig.template")
        }
    }
}
