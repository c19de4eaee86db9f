/*
 * Robolectric tests of the My Account screen. Each test signs a user in through Shell, starts the
 * main activity and opens My Account. It then works the screen's views, menu items and dialogs,
 * and checks the outcome in AuthServer, FirebaseAuth or FirebaseFirestore and in the navigation
 * destination. Many results arrive asynchronously, so the tests poll with Shell.waitUntil instead
 * of asserting at once. tearDown stops Koin after each test.
 */
package com.privaria.golfer.shell

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.AuthServer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.privaria.golfer.R
import com.privaria.golfer.ui.activity.auth.AuthActivity
import com.privaria.golfer.utils.SharedStorage
import com.privaria.golfer.utils.view.CtrlEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** My Account: profile and username, Google link, e-mail and password changes, sign out, delete. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @After
    fun tearDown() {
        // Stopping Koin lets the next test's application start a new Koin context.
        stopKoin()
    }

    // J13
    @Test
    fun myAccountShowsEmailAndChangesUsername() {
        val uid = Shell.signedIn()
        // Seeded before the app starts, so the username field has a stored value to load.
        FirebaseFirestore.getInstance().document("clutch_mode_leaderboard/$uid").set(mapOf("username" to "Ann"))
        val activity = Shell.startMain()

        Shell.openMyAccount(activity)
        assertEquals(Shell.EMAIL, activity.findViewById<TextView>(R.id.tvEmail).text.toString())
        val username = activity.findViewById<EditText>(R.id.tvUsername)
        // The field fills only after the leaderboard read, so the test polls for it.
        Shell.waitUntil("username read") { username.text.toString() == "Ann" }

        username.setText("AnnG")
        Shell.click(activity, R.id.btnUsername)

        // The stored username is read straight after the click; the toast appears only once the
        // main looper has run 600 ms.
        assertEquals("AnnG", FirebaseFirestore.readDocument("clutch_mode_leaderboard/$uid")?.get("username"))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("Username changed", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    // J14
    @Test
    fun linkAndUnlinkGoogle() {
        val uid = Shell.signedIn()
        // A debug user: the reloaded profile must keep the flag that gates the debug menu items.
        FirebaseFirestore.getInstance().document("users/$uid").set(mapOf("debug_enabled" to true), SetOptions.merge())
        val activity = Shell.startMain()
        // Waiting until the stored profile holds the flag means the final assert checks that the
        // flag survived the link and unlink, not that it was never stored.
        Shell.waitUntil("debug flag stored") { SharedStorage(activity).userProfile.debugEnabled }
        Shell.openMyAccount(activity)

        Shell.click(activity, R.id.btnGoogleToggleContainer)
        Shell.pickGoogleAccount(activity)
        // Linking is confirmed on the auth side by google.com among the user's providers, then on
        // screen by the button text.
        Shell.waitUntil("linked") { "google.com" in AuthServer.user(Shell.EMAIL)!!.providers }
        val button = activity.findViewById<TextView>(R.id.tvGoogleButton)
        Shell.waitUntil("disconnect offered") { button.text.toString() == "Disconnect Google" }

        // The same toggle now unlinks, since the account still has its password sign-in.
        Shell.click(activity, R.id.btnGoogleToggleContainer)
        Shell.waitUntil("unlinked") { "google.com" !in AuthServer.user(Shell.EMAIL)!!.providers }
        Shell.waitUntil("connect offered") { button.text.toString() == "Connect Google" }
        assertTrue(SharedStorage(activity).userProfile.debugEnabled)
    }

    // J15
    @Test
    fun changeEmailAfterReAuthSendsVerificationMail() {
        Shell.signedIn()
        val activity = Shell.startMain()
        Shell.openMyAccount(activity)

        // Editing the e-mail first asks for the current password; the edit screen opens only after
        // it is accepted.
        Shell.click(activity, R.id.emailClickView)
        Shell.submitPassword(Shell.PASSWORD)
        Shell.waitUntil("edit e-mail screen") { Shell.destination(activity) == R.id.editEmailFragment }

        val email = activity.findViewById<CtrlEditText>(R.id.etEmail)
        // An empty field is rejected locally with an error, before any request.
        Shell.click(activity, R.id.btnConfirm)
        assertEquals("E-mail is required", email.error)

        email.text = "ann.new@example.com"
        Shell.click(activity, R.id.btnConfirm)

        // Success shows up as a verification mail of kind verifyAndChangeEmail sent to the new
        // address.
        Shell.waitUntil("mail") { AuthServer.lastMail("ann.new@example.com", "verifyAndChangeEmail") != null }
    }

    // J16
    @Test
    fun changePasswordNeedsTheCurrentOne() {
        Shell.signedIn()
        val activity = Shell.startMain()
        Shell.openMyAccount(activity)

        Shell.click(activity, R.id.passwordClickView)
        // A wrong password leaves the dialog open with an error and the screen still on My
        // Account.
        val dialog = Shell.submitPassword("wrong-password")
        val field = dialog.findViewById<CtrlEditText>(R.id.etPassword)
        Shell.waitUntil("error") { field.error == "The current password is incorrect" }
        assertEquals(R.id.myAccountFragment, Shell.destination(activity))

        Shell.submitPassword(Shell.PASSWORD)
        Shell.waitUntil("change password screen") { Shell.destination(activity) == R.id.changePasswordFragment }
        activity.findViewById<CtrlEditText>(R.id.etPassword).text = "newSecret42"
        val confirmation = activity.findViewById<CtrlEditText>(R.id.etPasswordConfirmation)
        // The two fields differ (42 against 24), so the confirmation field gets the mismatch
        // error.
        confirmation.text = "newSecret24"
        Shell.click(activity, R.id.btnConfirm)
        assertEquals("Confirm new password does not match New password", confirmation.error)

        confirmation.text = "newSecret42"
        Shell.click(activity, R.id.btnConfirm)
        Shell.waitUntil("back on my account") { Shell.destination(activity) == R.id.myAccountFragment }

        // Signing in with the new password proves the change reached the auth side.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(Shell.EMAIL, "newSecret42").isSuccessful)
    }

    // J17
    @Test
    fun addPasswordToGoogleOnlyAccount() {
        // An account with Google as its only provider and no password.
        Shell.signedIn(providers = listOf("google.com"), password = null)
        val activity = Shell.startMain()
        Shell.openMyAccount(activity)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnCreateAccount).visibility)

        // Google is the only sign-in: the toggle only explains, it does not unlink.
        Shell.click(activity, R.id.btnGoogleToggleContainer)
        assertEquals("Google is your only sign-in",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvTitle).text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        assertTrue("google.com" in AuthServer.user(Shell.EMAIL)!!.providers)

        // Adding a password goes through Google account selection again before the create-account
        // screen opens.
        Shell.click(activity, R.id.btnCreateAccount)
        Shell.pickGoogleAccount(activity)
        Shell.waitUntil("create account screen") { Shell.destination(activity) == R.id.createAccountFragment }
        activity.findViewById<CtrlEditText>(R.id.etPassword).text = "ownPass123"
        activity.findViewById<CtrlEditText>(R.id.etPasswordConfirmation).text = "ownPass123"
        Shell.click(activity, R.id.btnCreateAccount)

        Shell.waitUntil("password linked") { "password" in AuthServer.user(Shell.EMAIL)!!.providers }
    }

    // J18
    @Test
    fun signOutGoesToSignIn() {
        Shell.signedIn()
        val activity = Shell.startMain()
        Shell.openMyAccount(activity)

        // Signing out finishes the activity, clears the current user and starts AuthActivity.
        shadowOf(activity).clickMenuItem(R.id.itemSignOut)
        Shell.waitUntil("sign-in screen") { activity.isFinishing }

        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(AuthActivity::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
    }

    // J19
    @Test
    fun deleteAccountAfterTwoConfirmationsAndReAuth() {
        Shell.signedIn()
        val activity = Shell.startMain()
        Shell.openMyAccount(activity)

        // Deletion needs two confirm dialogs in a row and then the current password.
        shadowOf(activity).clickMenuItem(R.id.itemDeleteAccount)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick()
        Shell.submitPassword(Shell.PASSWORD)

        // The user is gone from AuthServer before the activity finishes and the current user is
        // cleared.
        Shell.waitUntil("account deleted") { AuthServer.user(Shell.EMAIL) == null }
        Shell.waitUntil("sign-in screen") { activity.isFinishing }
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
