/*
 * Launch screen that resolves a Firebase Dynamic Link or an auto-login check and then forwards to
 * MainActivity or AuthActivity. onCreate registers observers on the SplashViewModel LiveData first
 * and then handles the launch intent, so every outcome is routed through navigateTo. navigateTo
 * nests any extras under argsKey, which AuthActivity unpacks. The companion keys are the names
 * both activities use for those extras.
 */
package com.privaria.golfer.ui.activity.splash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.privaria.golfer.R
import com.privaria.golfer.base.StringError
import com.privaria.golfer.ui.MainActivity
import com.privaria.golfer.ui.activity.auth.AuthActivity
import com.privaria.golfer.utils.Utils
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import org.koin.android.ext.android.inject

class SplashActivity : AppCompatActivity() {

    private val viewModel: SplashViewModel by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null value counts as signed out and leads to AuthActivity.
        viewModel.isSignedIn.observe(this) { isSignedIn ->
            navigateTo(if (isSignedIn == true) MainActivity::class.java else AuthActivity::class.java)
        }

        // Null emissions are ignored. True sends the user to AuthActivity with emailChanged and a
        // cleared task. False opens MainActivity with emailConfirmed and keeps the task.
        viewModel.emailVerified.observe(this) { state ->
            state?.let {
                val isStateChangeEmail = it
                val (destination, bundle, clearTask) = if (isStateChangeEmail) {
                    Triple(
                        AuthActivity::class.java,
                        Bundle().apply { putBoolean(keyEmailChanged, true) },
                        true
                    )
                } else {
                    Triple(
                        MainActivity::class.java,
                        Bundle().apply { putBoolean(keyEmailConfirmed, true) },
                        false
                    )
                }
                navigateTo(destination, bundle, clearTask)
            }
        }

        viewModel.resetPassword.observe(this) { oobCode ->
            val bundle = Bundle()
            // AuthActivity reads the code under the same literal key, and the
            // navigateToResetPassword flag is what triggers its jump to the reset screen.
            bundle.putString("oobCode", oobCode)
            bundle.putBoolean(navigateToResetPassword, true)
            navigateTo(
                destination = AuthActivity::class.java,
                bundle = bundle,
                clearTask = true
            )
        }

        viewModel.linkNotValid.observe(this) {
            showLinkNotValidToast()
            navigateTo(
                destination = AuthActivity::class.java,
                clearTask = true
            )
        }

        // A failed link action is shown before the auto-login that follows it opens the next screen.
        viewModel.errorMessage.observe(this) {
            if (it is StringError) Utils.showToast(this, it.error)
        }

        // Handles the launch intent; links arriving while this activity is alive come through
        // onNewIntent instead.
        intent?.let {
            handleDeepLink(it)
        }
    }

    private fun navigateTo(
        destination: Class<*>,
        bundle: Bundle? = null,
        clearTask: Boolean = false
    ) {
        // The bundle travels nested under argsKey. clearTask clears the task, so back cannot return
        // to an earlier screen.
        Intent(this, destination).apply {
            bundle?.let { putExtra(argsKey, it) }
            if (clearTask) {
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                )
            }
            startActivity(this)
        }.let {
            // Splash always finishes after starting the next screen, so it never stays in the back
            // stack, even when clearTask is false.
            finish()
        }
    }

    private fun showLinkNotValidToast() {
        Utils.showToast(this, getString(R.string.link_not_valid))
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            handleDeepLink(it)
        }
    }

    /**
     * There are three routes. No link data falls back to the auto-login check. A link lacking mode
     * or oobCode, for example one carrying mode but no oobCode, shows the invalid-link toast and
     * then checks auto-login. Otherwise both values go to the view model. Listeners are bound to
     * this activity, so they are dropped when it stops.
     */
    private fun handleDeepLink(intent: Intent) {
        Firebase.dynamicLinks.getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                if (pendingDynamicLinkData == null) {
                    viewModel.checkOnAutoLogin()
                    return@addOnSuccessListener
                }

                val link = pendingDynamicLinkData.link ?: return@addOnSuccessListener

                val mode: String? = link.getQueryParameter("mode")
                val oobCode: String? = link.getQueryParameter("oobCode")
                if (mode.isNullOrEmpty() || oobCode.isNullOrEmpty()) {
                    showLinkNotValidToast()
                    viewModel.checkOnAutoLogin()
                    return@addOnSuccessListener
                }

                viewModel.handleDeepLink(mode, oobCode)
            }.addOnFailureListener(this) {
                // A failure to resolve the link is treated like having no link: only the
                // auto-login check runs.
                viewModel.checkOnAutoLogin()
            }
    }

    companion object {
        /**
         * These keys are shared with AuthActivity, which imports them to read the nested
         * arguments; changing a value changes both sides together.
         */
        const val argsKey = "bundleSplashArgs"
        const val keyEmailChanged = "emailChanged"
        const val keyEmailConfirmed = "emailConfirmed"
        const val keyPasswordChanged = "passwordChanged"
        const val navigateToResetPassword = "navigateToResetPassword"
    }
}
