/*
 * Shows the terms and conditions HTML from an app asset in a WebView. Callers pass arguments from
 * buildArgs, and onViewCreated reads that flag to optionally show a fragment-local toolbar, then
 * fills the web view.
 */
package com.privaria.golfer.ui.terms_conditions

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.getStringFromAssetFile

class TermsConditionsFragment : BaseFragment(R.layout.fragment_terms_conditions) {

    companion object {

        val withOwnToolbarKey = "ownToolbarKey"

        fun buildArgs(ownToolbar: Boolean): Bundle {
            val b = Bundle()
            b.putBoolean(withOwnToolbarKey, ownToolbar)
            return b
        }
    }

    override val toolbarTitleRes: Int = R.string.terms_conditions

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the arguments or the key are absent, the check reads false and the toolbar keeps its
        // layout visibility.
        if (arguments?.getBoolean(withOwnToolbarKey, false) == true) {
            requireView().findViewById<Toolbar>(R.id.toolbarTerms).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvToolbarTitle).text = getString(toolbarTitleRes)
        }

        try {
            val content = requireActivity().getStringFromAssetFile("terms_conditions.html")
            // The asset-folder base URL lets relative links inside the HTML resolve to packaged
            // assets.
            requireView().findViewById<WebView>(R.id.webViewTerms).loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // This listener is set even when the toolbar stays as laid out.
        requireView().findViewById<Toolbar>(R.id.toolbarTerms).setNavigationOnClickListener { activity?.onBackPressed() }
    }
}
