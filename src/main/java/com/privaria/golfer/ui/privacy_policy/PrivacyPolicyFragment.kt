/*
 * Shows the privacy policy by loading an HTML file from the app's assets into a WebView. Callers
 * build the arguments with buildArgs; only when that flag is true does the fragment make its own
 * toolbar visible and set its title from toolbarTitleRes. The toolbar's navigation click hands
 * control to the activity's back handling.
 */
package com.privaria.golfer.ui.privacy_policy

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.getStringFromAssetFile

class PrivacyPolicyFragment : BaseFragment(R.layout.fragment_privacy_policy) {

    override val toolbarTitleRes: Int
        get() = R.string.privacy_policy

    companion object {
        val withOwnToolbarKey: String = "ownToolbarKey"

        fun buildArgs(ownToolbar: Boolean): Bundle = Bundle().apply {
            putBoolean(withOwnToolbarKey, ownToolbar)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments and a missing key both count as false, so the toolbar keeps whatever
        // state the layout gives it.
        if (arguments?.getBoolean(withOwnToolbarKey, false) ?: false) {
            requireView().findViewById<Toolbar>(R.id.toolbarPolicy).apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<TextView>(R.id.tvToolbarTitle).text = getString(toolbarTitleRes)
        }

        try {
            val activity = requireActivity()
            // The asset-folder base URL lets relative links and images inside the HTML resolve
            // against the assets. Anything thrown while reading or loading the file is only
            // printed, so the screen still opens.
            requireView().findViewById<WebView>(R.id.webViewPolicy).loadDataWithBaseURL(
                "file:///android_asset/",
                activity.getStringFromAssetFile("privacy_policy.html"),
                "text/html",
                "utf-8",
                null
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This listener is attached even when the toolbar was not made visible.
        requireView().findViewById<Toolbar>(R.id.toolbarPolicy).setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }
}
