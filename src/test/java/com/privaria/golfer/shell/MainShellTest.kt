package com.privaria.golfer.shell

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import com.privaria.golfer.R
import com.privaria.golfer.StartApp
import com.privaria.golfer.ui.activity.auth.AuthActivity
import com.privaria.golfer.utils.SharedStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The signed-in shell: bottom bar, drawer switches, contact us, FAQ, and the offline banner on sign-in. */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {

    @After
    fun tearDown() {
        // Koin is a process-wide context; stopping it lets the next test's app start create it
        // again.
        stopKoin()
    }

    // J9
    @Test
    fun signedInStartShowsMainScreenWithBottomBar() {
        Shell.signedIn()
        // startMain casts the last started activity to MainActivity, so it needs the sign-in done
        // above.
        val activity = Shell.startMain()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomNavigation).visibility)
        assertEquals(R.id.sensorListFragment, Shell.destination(activity))
        assertEquals("Version 1.06.07", activity.findViewById<TextView>(R.id.menuApplicationVersion).text.toString())

        // Setting the selected item acts like a tap; the destination may change only after the
        // looper runs, hence the wait.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.swingCatalogFragment
        Shell.waitUntil("catalog tab") { Shell.destination(activity) == R.id.swingCatalogFragment }
        assertEquals(R.id.swingCatalogFragment, Shell.destination(activity))
    }

    // J10
    @Test
    fun drawerSwitchesWriteSettingsAndPrivacyOpt() {
        val uid = Shell.signedIn()
        val activity = Shell.startMain()
        val storage = SharedStorage(activity)

        Shell.click(activity, R.id.menuSound)
        // One click turns sound off and auto-lock on, so a fresh account starts with sound on and
        // auto-lock off.
        assertFalse(storage.isSoundEnabled)
        Shell.click(activity, R.id.menuAutoLock)
        assertTrue(storage.disableAutoLock)

        Shell.click(activity, R.id.menuPrivacyOpt)
        // The seed wrote privacyOpt false, so reading true shows the switch's Firestore write
        // landed; the write is asynchronous, hence the polling.
        Shell.waitUntil("privacyOpt") {
            FirebaseFirestore.readDocument("users/$uid")?.get("privacyOpt") == true
        }
    }

    // J10: the privacy opt is written with update(), which fails without the user's document;
    // the switch then returns to its earlier state.
    @Test
    fun privacyOptRevertsWhenItCannotBeStored() {
        val uid = Shell.signedIn()
        // Deleting the document before the app starts leaves update() nothing to change.
        FirebaseFirestore.getInstance().document("users/$uid").delete()
        val activity = Shell.startMain()
        val privacyOpt = activity.findViewById<CompoundButton>(R.id.menuPrivacyOpt)

        Shell.click(activity, R.id.menuPrivacyOpt)

        Shell.waitUntil("switch back") { !privacyOpt.isChecked }
        // Null shows the failed update did not create the document either.
        assertNull(FirebaseFirestore.readDocument("users/$uid"))
    }

    // J11: the mail goes to the support address the server's config gives.
    @Test
    fun contactUsOpensMailApp() {
        Shell.withRemoteConfig("support_email", "help@example.com") { contactUs() }
    }

    private fun contactUs() {
        Shell.signedIn()
        val activity = Shell.startMain()
        val mailApp = ComponentName("org.example.mail", "org.example.mail.Compose")
        // Robolectric's package manager knows no mail app; registering one with a SENDTO mailto
        // filter lets the app's intent resolve and be recorded as started.
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(mailApp)
            addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SENDTO).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("mailto")
            })
        }

        // The address arrives with the config, fetched in the background.
        var sent: Intent? = null
        Shell.waitUntil("the support address") {
            // Each pass clicks again, since a click before the config arrives may send the mail
            // elsewhere or not at all; the loop ends on the first intent carrying the configured
            // address.
            Shell.click(activity, R.id.menuContactUs)
            sent = shadowOf(activity).nextStartedActivity
            sent?.data?.schemeSpecificPart == "help@example.com"
        }
        assertEquals(Intent.ACTION_SENDTO, sent!!.action)
        assertEquals("mailto", sent!!.data?.scheme)
    }

    // J12
    @Test
    fun faqLoadsItsPage() {
        Shell.signedIn()
        val activity = Shell.startMain()

        Shell.click(activity, R.id.menuFaq)

        assertEquals(R.id.fragmentFAQ, Shell.destination(activity))
        val webView = activity.findViewById<WebView>(R.id.webViewFAQ)
        assertEquals("https://help.example/faq/", shadowOf(webView).lastLoadedUrl)
    }

    // J20
    @Test
    fun offlineBannerOnSignInScreen() {
        com.google.firebase.auth.AuthServer.reset()
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null)

        val activity = StartApp.launch(null)

        assertTrue(activity is AuthActivity)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noInternetTextView).visibility)
    }
}
