/*
 * Drives each signed-out journey through the real activities under Robolectric. Accounts and sent
 * mail are seeded and inspected in AuthServer, and AuthRepository is taken from Koin wherever a
 * test needs a link or code produced outside the screens. Every test first resets AuthServer,
 * through account() or reset(). It then builds the splash or auth screen with the Auth helpers,
 * types into and clicks views, and waits on the main looper for a toast, dialog, destination or
 * started activity. stopKoin after each test clears the global Koin context before the next test
 * runs.
 */
package com.privaria.golfer.auth

import android.app.Activity
import android.text.InputType
import android.text.Spanned
import android.widget.EditText
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.auth.api.signin.GoogleAccountPicker
import com.google.firebase.auth.AuthServer
import com.privaria.golfer.R
import com.privaria.golfer.auth.Auth.EMAIL
import com.privaria.golfer.auth.Auth.PASSWORD
import com.privaria.golfer.auth.Auth.account
import com.privaria.golfer.auth.Auth.authScreen
import com.privaria.golfer.auth.Auth.click
import com.privaria.golfer.auth.Auth.destination
import com.privaria.golfer.auth.Auth.dialogTitle
import com.privaria.golfer.auth.Auth.error
import com.privaria.golfer.auth.Auth.splash
import com.privaria.golfer.auth.Auth.type
import com.privaria.golfer.auth.Auth.waitForMain
import com.privaria.golfer.auth.Auth.waitForToast
import com.privaria.golfer.auth.Auth.waitUntil
import com.privaria.golfer.ui.MainActivity
import com.privaria.golfer.ui.activity.splash.SplashActivity
import com.privaria.golfer.repository.AuthRepository
import com.privaria.golfer.utils.view.CtrlEditText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs J1-J8: the start and the signed-out screens, through the app's own activities and fragments. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Resolves strings with their format arguments from the app's resources, so assertions follow
     * the text the screens show rather than fixed wording.
     */
    private fun string(id: Int, vararg args: Any) = RuntimeEnvironment.getApplication().getString(id, *args)

    /** A signed-in account asks to change its address to new@example.com; the link mailed there. */
    private fun changeEmailLink(): String {
        // account() resets AuthServer and adds a verified user; signing in on AuthServer makes the
        // repository call below run as that user.
        account()
        AuthServer.signIn(EMAIL)
        runBlocking { KoinContextHandler.get().get<AuthRepository>().changeEmail("new@example.com") }
        // The link comes from the verifyAndChangeEmail mail recorded for the new address; !! fails
        // the test if none was sent.
        return AuthServer.lastMail("new@example.com", "verifyAndChangeEmail")!!.link
    }

    @Test
    fun j1_coldStartRoutesToSignInOrMain() {
        account()
        // With no one signed in, the launcher opens the auth screen at sign-in.
        val auth = authScreen()
        assertEquals(R.id.signInFragment, destination(auth))

        AuthServer.signIn(EMAIL)
        // Once the user is signed in, the same launcher hands on to MainActivity instead.
        assertEquals(MainActivity::class.java.name, splash().component?.className)
    }

    @Test
    fun j2_verifyEmailLinkConfirmsAndOpensMain() {
        account(verified = false)
        AuthServer.signIn(EMAIL)
        // The verification mail is sent through the app's own repository, so the link is the one
        // the app would mail.
        runBlocking { KoinContextHandler.get().get<AuthRepository>().sendEmailVerification() }
        val link = AuthServer.lastMail(EMAIL, "verifyEmail")!!.link

        // Opening the launcher with that link confirms the address before handing on, and the args
        // bundle carries the keyEmailConfirmed flag.
        val next = splash(link)
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.getBundleExtra(SplashActivity.argsKey)!!.getBoolean(SplashActivity.keyEmailConfirmed))
        assertTrue(AuthServer.user(EMAIL)!!.emailVerified)
    }

    @Test
    fun j2_changeEmailLinkSignsOutAndSignInSaysSo() {
        val link = changeEmailLink()

        // Following a change-email link ends on the auth screen at sign-in, with a toast saying
        // the address changed.
        val auth = authScreen(splash(link))
        waitForToast(string(R.string.email_changed_toast))
        assertEquals(R.id.signInFragment, destination(auth))
        assertNotNull(AuthServer.user("new@example.com"))
    }

    @Test
    fun j2_changeEmailLinkForATakenAddressSaysSoAndGoesOn() {
        val link = changeEmailLink()
        // The new address is taken before the link is followed, so the change must fail.
        AuthServer.addUser("new@example.com", PASSWORD, true)

        assertEquals(MainActivity::class.java.name, splash(link).component?.className)
        // The toast's text is read from its tvToastMessage view.
        val shown = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tvToastMessage)?.text
        assertEquals("The email address is already in use by another account.", shown)
        // The account keeps its old address.
        assertEquals(EMAIL, AuthServer.user(EMAIL)!!.email)
    }

    @Test
    fun j3_signInChecksFieldsPasswordAndVerifiedEmail() {
        account(verified = false)
        val auth = authScreen()
        // With both fields empty, each one gets its own required-field error.
        click(auth, R.id.ibSignIn)
        assertEquals(string(R.string.error_field_required, string(R.string.field_email)), error(auth, R.id.etEmail))
        assertEquals(string(R.string.error_field_required, string(R.string.field_password)), error(auth, R.id.etPassword))

        type(auth, R.id.etEmail, EMAIL)
        type(auth, R.id.etPassword, "wrong-pass1")
        click(auth, R.id.ibSignIn)
        // A wrong password shows up as a toast, not as a field error.
        waitForToast(string(R.string.error_incorrect_credentials))

        type(auth, R.id.etPassword, PASSWORD)
        click(auth, R.id.ibSignIn)
        // The right password on an unverified account shows the confirm dialog and sends a
        // verification mail, but starts no activity.
        waitUntil("confirm e-mail dialog") { dialogTitle() == string(R.string.confirm_email_title) }
        assertNotNull(AuthServer.lastMail(EMAIL, "verifyEmail"))
        assertNull(shadowOf(auth).peekNextStartedActivity())

        val code = AuthServer.lastMail(EMAIL, "verifyEmail")!!.oobCode
        // Verifying with the mailed oobCode through the repository confirms the address, after
        // which the same sign-in reaches MainActivity.
        runBlocking { KoinContextHandler.get().get<AuthRepository>().verifyEmail(code) }
        ShadowDialog.getLatestDialog().dismiss()
        click(auth, R.id.ibSignIn)
        waitForMain(auth)
    }

    @Test
    fun j4_signUpCreatesAccountAndSendsVerification() {
        AuthServer.reset()
        val auth = authScreen()
        click(auth, R.id.tvSignUp)
        assertEquals(R.id.signUpFragment, destination(auth))

        type(auth, R.id.etEmail, "bob@example.com")
        type(auth, R.id.etPassword, PASSWORD)
        type(auth, R.id.etPasswordConfirmation, PASSWORD)
        click(auth, R.id.ibSignUp)
        // Without the terms box ticked, sign-up stops at a toast and no user is created.
        waitForToast(string(R.string.error_terms_not_checked))
        assertNull(AuthServer.user("bob@example.com"))

        auth.findViewById<CheckBox>(R.id.cbTermsConditions).isChecked = true
        click(auth, R.id.ibSignUp)
        // With the box ticked, the account is created unverified and a verification mail is
        // recorded.
        waitUntil("confirm e-mail dialog") { dialogTitle() == string(R.string.confirm_email_title) }
        assertEquals(false, AuthServer.user("bob@example.com")!!.emailVerified)
        assertNotNull(AuthServer.lastMail("bob@example.com", "verifyEmail"))
    }

    @Test
    fun j5_googleSignInMergesWithPasswordAccount() {
        account()
        val auth = authScreen()
        click(auth, R.id.ibSignInGoogle)
        val started = shadowOf(auth).nextStartedActivityForResult
        // The Google button starts an activity for result; the test answers it with RESULT_OK and
        // the data from GoogleAccountPicker.pick for the existing account's email.
        shadowOf(auth).receiveResult(started.intent, Activity.RESULT_OK, GoogleAccountPicker.pick(started.intent, EMAIL, "Ann"))

        // Because a password account already exists for that email, the dialog names the address
        // and google.com joins the user's providers; confirming the dialog opens MainActivity.
        waitUntil("accounts merged dialog") { dialogTitle() == string(R.string.accounts_merged_title) }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text.toString()
        assertTrue(message.contains(EMAIL))
        assertTrue("google.com" in AuthServer.user(EMAIL)!!.providers)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btnConfirm).performClick()
        waitForMain(auth)
    }

    @Test
    fun j6_forgotPasswordSendsResetMail() {
        account()
        val auth = authScreen()
        click(auth, R.id.tvForgotPassword)
        assertEquals(R.id.forgotPasswordFragment, destination(auth))

        type(auth, R.id.etEmail, "nobody@example.com")
        click(auth, R.id.btnResetPassword)
        // An address with no account gives the invalid_user toast.
        waitForToast(string(R.string.invalid_user))

        type(auth, R.id.etEmail, EMAIL)
        click(auth, R.id.btnResetPassword)
        // A known address shows the reset dialog and records a resetPassword mail.
        waitUntil("reset dialog") { dialogTitle() == string(R.string.reset_password) }
        assertNotNull(AuthServer.lastMail(EMAIL, "resetPassword"))
    }

    @Test
    fun j7_resetLinkSetsNewPassword() {
        account()
        // The reset mail is made through the repository so the test can open its link the way a
        // user would.
        runBlocking { KoinContextHandler.get().get<AuthRepository>().resetPassword(EMAIL) }
        val link = AuthServer.lastMail(EMAIL, "resetPassword")!!.link

        // The link takes the auth screen straight to the reset-password page.
        val auth = authScreen(splash(link))
        assertEquals(R.id.resetPasswordFragment, destination(auth))
        type(auth, R.id.etPassword, "newpass123")
        type(auth, R.id.etPasswordConfirmation, "newpass123")
        click(auth, R.id.btnChangePassword)
        waitForToast(string(R.string.password_was_reset))
        // After the toast the screen is back at sign-in, where the new password then works.
        assertEquals(R.id.signInFragment, destination(auth))

        type(auth, R.id.etEmail, EMAIL)
        type(auth, R.id.etPassword, "newpass123")
        click(auth, R.id.ibSignIn)
        waitForMain(auth)
    }

    @Test
    fun j8_termsLinkShowsTheTermsDocument() {
        AuthServer.reset()
        val auth = authScreen()
        click(auth, R.id.tvSignUp)
        val box = auth.findViewById<CheckBox>(R.id.cbTermsConditions)
        val text = box.text as Spanned
        // Picks the clickable span whose covered text equals the terms string, then invokes it as
        // a tap would.
        val terms = text.getSpans(0, text.length, ClickableSpan::class.java)
            .first { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() == string(R.string.terms) }
        terms.onClick(box)
        Auth.idle()

        assertEquals(R.id.termsConditionsFragment, destination(auth))
        assertTrue(auth.findViewById<Toolbar>(R.id.toolbarTerms).isShown)
        assertEquals(string(R.string.terms_conditions), auth.findViewById<TextView>(R.id.tvToolbarTitle).text.toString())
        val page = shadowOf(auth.findViewById<WebView>(R.id.webViewTerms)).lastLoadDataWithBaseURL
        // The terms page is loaded as data with the assets folder as its base URL.
        assertEquals("file:///android_asset/", page.baseUrl)
        assertTrue(page.data.contains("<h1>Terms and Conditions</h1>"))
    }

    @Test
    fun signInFieldTakesTheAutoCorrectTextType() {
        account()
        val field = authScreen().findViewById<CtrlEditText>(R.id.etEmail)
        field.inputType = InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
        // Auto-correct is a flag of the text class; without the class the field takes no text.
        val type = field.findViewById<EditText>(R.id.editText).inputType
        // The inner field must carry the text class as well as the flag, not just the bare flag
        // that was set.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, type)
    }
}
