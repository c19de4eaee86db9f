/*
 * Checks the rules behind the sign-in screens at four levels. The Regex patterns are tried on
 * sample strings, and the sign-up screen is checked for its field errors and for whether it sends
 * mail. Validations is called directly on new CtrlEditText views. Last comes how the launcher
 * treats a link whose code AuthServer never issued.
 */
package com.privaria.golfer.auth

import android.widget.TextView
import com.google.firebase.auth.AuthServer
import com.privaria.golfer.R
import com.privaria.golfer.auth.Auth.authScreen
import com.privaria.golfer.auth.Auth.click
import com.privaria.golfer.auth.Auth.error
import com.privaria.golfer.auth.Auth.splash
import com.privaria.golfer.auth.Auth.type
import com.privaria.golfer.auth.Auth.waitUntil
import com.privaria.golfer.ui.activity.auth.AuthActivity
import com.privaria.golfer.utils.Regex
import com.privaria.golfer.utils.Validations
import com.privaria.golfer.utils.view.CtrlEditText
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
import org.robolectric.shadows.ShadowToast

/** The rules the sign-in screens rest on: the field patterns, the field checks, a link that is not valid. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun string(id: Int, vararg args: Any) = RuntimeEnvironment.getApplication().getString(id, *args)

    @Test
    fun emailAndPasswordPatterns() {
        // The email pattern needs at least one dot-separated part after the domain name and allows
        // no space, so a host without a dot fails, as does a space in place of the @.
        assertTrue(Regex.EMAIL.matches("ann.lee+golf@mail.example.com"))
        assertFalse(Regex.EMAIL.matches("ann@example"))
        assertFalse(Regex.EMAIL.matches("ann example.com"))
        // Eight characters with a letter and a digit pass; seven characters, digits only or
        // letters only fail.
        assertTrue(Regex.PASSWORD.matches("secret12"))
        assertFalse(Regex.PASSWORD.matches("secret1"))
        assertFalse(Regex.PASSWORD.matches("12345678"))
        assertFalse(Regex.PASSWORD.matches("abcdefgh"))
    }

    @Test
    fun signUpFieldRules() {
        AuthServer.reset()
        val auth = authScreen()
        click(auth, R.id.tvSignUp)
        type(auth, R.id.etEmail, "bob@example")
        type(auth, R.id.etPassword, "short1")
        type(auth, R.id.etPasswordConfirmation, "short2")
        // This click hits three faults at once: an email whose domain has no dot, a six-character
        // password, and a confirmation that differs from it.
        click(auth, R.id.ibSignUp)

        assertEquals(string(R.string.email_not_valid), error(auth, R.id.etEmail))
        assertEquals(string(R.string.password_info), error(auth, R.id.etPassword))
        assertEquals(
            string(R.string.error_fields_not_equal, string(R.string.field_confirm_password), string(R.string.field_password)),
            error(auth, R.id.etPasswordConfirmation)
        )
        // With invalid fields nothing reaches AuthServer, so its mailbox stays empty.
        assertTrue(AuthServer.mailbox().isEmpty())

        type(auth, R.id.etPassword, "longer123")
        type(auth, R.id.etPasswordConfirmation, "longer123")
        click(auth, R.id.ibSignUp)
        // Fixing the passwords clears both of their errors on the next click.
        assertNull(error(auth, R.id.etPassword))
        assertNull(error(auth, R.id.etPasswordConfirmation))
    }

    @Test
    fun passwordChecksOfValidations() {
        val context = RuntimeEnvironment.getApplication()
        // The views are built on the application context, so the app theme is applied to it first.
        context.setTheme(R.style.AppTheme)
        val password = CtrlEditText(context)
        val confirmation = CtrlEditText(context)

        // An empty field fails with the required error that names the new-password field.
        assertFalse(Validations.validatePassword(password))
        assertEquals(string(R.string.error_field_required, string(R.string.field_new_password)), password.error)
        password.text = "nodigits"
        assertFalse(Validations.validatePassword(password))
        assertEquals(string(R.string.password_info), password.error)
        // checkOnRegex = false skips the pattern, so the same text then passes.
        assertTrue(Validations.validatePassword(password, checkOnRegex = false))

        password.text = "secret12"
        confirmation.text = "secret13"
        assertTrue(Validations.validatePassword(password))
        // Matching is a separate check: a valid password with a different confirmation fails until
        // the two are equal, and after that the confirmation has no error.
        assertFalse(Validations.validatePasswordConfirmation(password, confirmation))
        confirmation.text = "secret12"
        assertTrue(Validations.validatePasswordConfirmation(password, confirmation))
        assertNull(confirmation.error)
    }

    @Test
    fun linkWithAnUnknownCodeIsRejected() {
        AuthServer.reset()
        val next = splash("https://applinks.example/Fc4u?mode=resetPassword&oobCode=nosuchcode")
        // The link's code was never issued after the reset, so the launcher hands on to the auth
        // screen.
        assertEquals(AuthActivity::class.java.name, next.component?.className)
        waitUntil("link_not_valid toast") {
            ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tvToastMessage)?.text == string(R.string.link_not_valid)
        }
        // A rejected link passes no SplashActivity args along.
        assertTrue(next.getBundleExtra(com.privaria.golfer.ui.activity.splash.SplashActivity.argsKey) == null)
    }
}
