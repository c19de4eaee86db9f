/*
 * Shows the FAQ page in an in-app WebView and sends every link the page tries to follow out to
 * another app. onViewCreated configures the WebView before loading the page, so the navigation
 * interceptor is attached before any link can be followed. Both interceptor overrides route to
 * handleUrl, which picks a mail intent or a view intent by inspecting the URL string.
 */
package com.privaria.golfer.ui.faq

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_faq.*
import org.koin.android.ext.android.inject

class FAQFragment : BaseFragment(R.layout.fragment_faq) {

    private val viewModel: FAQViewModel by inject()
    private val faqURL = "https://help.example/faq/"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpWebViewConfig()
        webViewFAQ.loadUrl(faqURL)
    }

    private fun setUpWebViewConfig() {
        webViewFAQ.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            allowFileAccess = false
            blockNetworkLoads = false
            domStorageEnabled = true

            domStorageEnabled = true
            // LOAD_NO_CACHE makes the page come from the network on each load rather than from a
            // cached copy.
            cacheMode = WebSettings.LOAD_NO_CACHE
            loadsImagesAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        webViewFAQ.webViewClient = object : WebViewClient() {
            // Platforms before API 24 call this String overload; newer ones call the request
            // overload below, so both must forward to handleUrl.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = handleUrl(url)

            @RequiresApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return handleUrl(request?.url?.toString())
            }
        }
        webViewFAQ.webChromeClient = object : WebChromeClient() {}
    }

    // Links leave the WebView: mailto links go to a mail app, everything else to an external viewer
    private fun handleUrl(url: String?): Boolean {
        return when {
            // Returning false for a null or empty URL lets the WebView handle the navigation
            // itself; every other URL returns true so the WebView never loads it.
            url.isNullOrEmpty() -> false
            // The check is a substring match, so a URL containing mailto anywhere goes to the mail
            // intent; let turns the Unit result into true.
            url.contains("mailto") -> openEmailIntent(url).let { true }
            else -> openExternalUrl(url).let { true }
        }
    }

    private fun openEmailIntent(url: String) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse(url)
        }
        // If no installed app handles SENDTO, nothing is started and the tap has no visible
        // effect.
        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            startActivity(intent)
        }
    }

    private fun openExternalUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        }
        startActivity(intent)
    }

    /**
     * Title shown in the toolbar for this screen.
     */
    @StringRes
    override val toolbarTitleRes: Int = R.string.faq
}
