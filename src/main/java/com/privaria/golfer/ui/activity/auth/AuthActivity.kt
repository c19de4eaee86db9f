/*
 * Hosts the sign-in navigation graph and sets up edge-to-edge margins. It shows a no-internet
 * banner driven by the shared connectivity manager and exposes a progress bar to its fragments
 * through BaseActivity. SplashActivity passes its arguments as a Bundle nested under argsKey. On
 * creation the email-changed flag becomes the graph's start arguments, and the reset-password
 * request is handled only after the graph is set. The same reset-password handling runs again for
 * each new intent delivered to the running activity.
 */
package com.privaria.golfer.ui.activity.auth

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.navigation.NavController
import androidx.navigation.navOptions
import androidx.navigation.fragment.NavHostFragment
import com.privaria.golfer.R
import com.privaria.golfer.GolfApplication
import com.privaria.golfer.setWindowTransparency
import com.privaria.golfer.connectivity.IConnectivityListener
import com.privaria.golfer.ui.activity.BaseActivity
import com.privaria.golfer.ui.activity.splash.SplashActivity.Companion.argsKey
import com.privaria.golfer.ui.activity.splash.SplashActivity.Companion.keyEmailChanged
import com.privaria.golfer.ui.activity.splash.SplashActivity.Companion.navigateToResetPassword
import com.privaria.golfer.updateMargin
import org.koin.android.ext.android.inject

class AuthActivity : AppCompatActivity(R.layout.auth_activity), BaseActivity {

    private val viewModel by inject<AuthViewModel>()
    /**
     * Assigned only in initNavController; reading navController before that throws
     * UninitializedPropertyAccessException, so callers can check isNavigationControllerReady
     * first.
     */
    private lateinit var _navController: NavController

    override val navController get() = _navController
    override val isNavigationControllerReady get() = this::_navController.isInitialized

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callback receives the system bar heights: the nav host is lifted above the
        // navigation bar and the banner is pushed below the status bar, while the root keeps zero
        // margins.
        setWindowTransparency { statusBarHeight, navBarHeight ->
            findViewById<FrameLayout>(R.id.authRoot).updateMargin(top = 0, bottom = 0)
            findViewById<FrameLayout>(R.id.flNavHostFragment).updateMargin(bottom = navBarHeight)
            findViewById<AppCompatTextView>(R.id.noInternetTextView).updateMargin(top = statusBarHeight)
        }

        initNavController()
        registerReceivers()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // handleIntentArgs reads the activity's intent property, so without replacing it here a
        // reset-password request arriving while this activity exists would be read from the old
        // intent and ignored.
        setIntent(intent)
        handleIntentArgs()
    }

    /**
     * Runs after super.onCreate has inflated the constructor's layout; the cast throws if
     * authNavHost is missing or is not a NavHostFragment.
     */
    private fun initNavController() {
        val navHostFragment: NavHostFragment =
            supportFragmentManager.findFragmentById(R.id.authNavHost) as NavHostFragment
        _navController = navHostFragment.navController

        // Start arguments for the graph: empty unless the email-changed flag is set in the
        // Bundle Splash nests under argsKey.
        val bundle = Bundle()
        intent.extras?.getBundle(argsKey)?.let {
            if (it.getBoolean(keyEmailChanged)) {
                it.remove(keyEmailChanged)
                bundle.putBoolean(keyEmailChanged, true)
            }
        }

        val navInflater = navController.navInflater
        val graph = navInflater.inflate(R.navigation.auth_graph).apply {
            // Start arguments reach signInFragment, so an email-changed flag from Splash shows up
            // there as emailChanged = true.
            setStartDestination(R.id.signInFragment)
        }
        navController.setGraph(graph, bundle)

        // Must follow setGraph, because navigating to the reset-password screen needs a graph in
        // place.
        handleIntentArgs()
    }

    private fun handleIntentArgs() {
        intent.extras?.let { bundle ->
            bundle.getBundle(argsKey)?.let { args ->
                if (args.getBoolean(navigateToResetPassword)) {
                    args.remove(navigateToResetPassword)
                    val oobCode = args.getString("oobCode")

                    // popUpTo signInFragment (not inclusive) leaves sign-in under the reset
                    // screen, so back returns to it; oobCode is passed through as read and may be
                    // null.
                    navController.navigate(
                        R.id.resetPasswordFragment,
                        bundleOf("oobCode" to oobCode),
                        navOptions { popUpTo = R.id.signInFragment }
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-checked on every resume so the banner matches the current state; bringToFront draws
        // it above its sibling views.
        val isOnline = GolfApplication.connectivityManager.isOnline()
        findViewById<AppCompatTextView>(R.id.noInternetTextView).isVisible = !isOnline
        findViewById<AppCompatTextView>(R.id.noInternetTextView).bringToFront()
    }

    private fun registerReceivers() {
        GolfApplication.connectivityManager.setConnectivityListener(this,
            object : IConnectivityListener {
                override fun onNetworkStateChanged(isOnline: Boolean) {
                    // View updates are posted to the UI thread because the listener's calling
                    // thread is not fixed by this code.
                    runOnUiThread {
                        findViewById<AppCompatTextView>(R.id.noInternetTextView).isVisible = !isOnline
                        findViewById<AppCompatTextView>(R.id.noInternetTextView).bringToFront()
                    }
                }
            })
    }

    private fun unregisterReceivers() {
        GolfApplication.connectivityManager.destroy()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Calls destroy on the app-wide connectivity manager after the activity itself is torn
        // down.
        unregisterReceivers()
    }

    override fun setProgressVisibility(isVisible: Boolean) {
        // Fulfils BaseActivity so hosted fragments can toggle the shared progress bar.
        findViewById<ProgressBar>(R.id.progressBar).isVisible = isVisible
    }
}
