/*
 * Hosts the sign-in WebView. A caller sets loginUrl, redirectUrl and onDismissCallback, then calls
 * loadLoginPage. That method picks the content selector for redirectUrl, stores its
 * RequireLoginInfo, applies the selector's user agent and loads the page. setupWebView configures
 * the WebView, installs CorsBypassWebViewClient (which reads this fragment's fields on every
 * callback) and reads the sign-in fix preference into signInFixEnabled. onDestroy fires the
 * dismiss callback.
 */
package com.code.app.view.download

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.code.app.view.base.BaseFragment
import com.code.domain.app.model.ContentSelector
import com.code.domain.app.model.RequireLoginInfo
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import app.config.AppConfigHolder
import databinding.WebSignInBinding
import javax.inject.Inject
import menu.MenuItemClickListener
import navigation.ExitClickListener
import preference.PreferenceUtils
import selector.ContentSelectors

class WebSignInFragment : BaseFragment() {

    lateinit var binding : WebSignInBinding

    @Inject
    lateinit var preferences: SharedPreferences

    /**
     * Used both to pick the content selector and as the page to load when loginUrl is null or
     * empty.
     */
    var redirectUrl = ""
    var requireLoginInfo: RequireLoginInfo? = null
    var loginUrl: String? = null
    /**
     * CorsBypassWebViewClient intercepts requests only while this is true.
     */
    var signInFixEnabled = false
    val appConfig = AppConfigHolder.config
    var userAgent: String = ""
    val signInFixKey = "fix_sign_in"

    var onDismissCallback: (() -> Unit)? = null


    companion object {
        /** Returns the selector's mobile User-Agent, or the default one when it has none. */
        @JvmStatic
        fun resolveUserAgent(context: Context, contentSelector: ContentSelector?): String {
            // A null selector, or a null or empty uamob, falls back to the default user-agent
            // string resource.
            if (contentSelector != null) {
                val uamob = contentSelector.uamob
                if (uamob != null && uamob.isNotEmpty()) {
                    return uamob
                }
            }
            return context.getString(com.code.data.scrapper.R.string.user_agent_string_default)
        }
    }


    override fun onCreateView(): View {
        val view = layoutInflater.inflate(R.layout.web_sign_in, null, false)

        val appBar = view.findViewById<AppBarLayout>(R.id.appBar)
        val indicator = view.findViewById<LinearProgressIndicator>(R.id.indicator)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        val webView = view.findViewById<WebView>(R.id.webView)

        // The exception names the first missing view, checked in the order appBar, indicator,
        // toolbar, webView. appBar is checked but not kept in the binding.
        if (appBar == null || indicator == null || toolbar == null || webView == null) {
            val missingId = when {
                appBar == null -> R.id.appBar
                indicator == null -> R.id.indicator
                toolbar == null -> R.id.toolbar
                else -> R.id.webView
            }
            throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(missingId)}")
        }

        binding = WebSignInBinding(view as ConstraintLayout, indicator, toolbar, webView)
        return binding.root
    }

    override fun observeViewModel() {
    }

    override fun loadData() {
    }

    override fun setupWebView() {
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.setSupportMultipleWindows(false)
        binding.webView.settings.javaScriptCanOpenWindowsAutomatically = false
        binding.webView.settings.apply {
            allowContentAccess = true
            domStorageEnabled = true

            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        // Page scripts reach HtmlOutputBridge under the name "HTMLOUT"; this needs JavaScript to
        // be enabled.
        binding.webView.addJavascriptInterface(HtmlOutputBridge(), "HTMLOUT")

        val contentSelector = ContentSelectors.select(requireContext(), appConfig, redirectUrl)
        userAgent = resolveUserAgent(requireContext(), contentSelector)
        
        // The client keeps the user agent it receives here. A later value from loadLoginPage
        // changes the WebView's userAgentString but not the one sent on refetches.
        binding.webView.webViewClient = CorsBypassWebViewClient(this, userAgent)
        binding.webView.webChromeClient = CustomWebChromeClient(requireContext().applicationContext)

        binding.toolbar.setNavigationIcon(com.code.core.R.drawable.ic_menu_close)
        binding.toolbar.setNavigationOnClickListener(ExitClickListener(this))
        binding.toolbar.setOnMenuItemClickListener(MenuItemClickListener(this))

        val pref = PreferenceUtils.get(requireContext())
        // The toolbar menu item mirrors this value in its checked state and title.
        signInFixEnabled = pref.getBoolean(signInFixKey, false)

        binding.toolbar.menu?.findItem(com.code.core.R.id.action_fix_sign_in)?.let { item ->
            item.isChecked = signInFixEnabled
            item.title = getString(
                if (signInFixEnabled)
                    app.ui.R.string.fix_sign_in_enabled
                else
                    app.ui.R.string.fix_sign_in_disabled
            )
        }
    }

    /**
     * The callback is the SignInDismissCallback that SignInPromptAction installs.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Run the dismiss callback once
        onDismissCallback?.invoke()
        onDismissCallback = null
    }

    fun loadLoginPage() {
        val contentSelector = ContentSelectors.select(
            context = requireContext(),
            config = appConfig,
            url = redirectUrl
        )
        // An empty RequireLoginInfo is used when no selector or rlgnInfo exists, so
        // requireLoginInfo is never null after this point.
        requireLoginInfo = contentSelector?.rlgnInfo ?: RequireLoginInfo()

        // The redirect URL from the login info is used only when the caller left redirectUrl
        // empty; in that case the selector was chosen using the empty URL.
        if (redirectUrl.isEmpty()) {
            redirectUrl = requireLoginInfo?.rqLgnRdUrl ?: ""
        }

        userAgent = resolveUserAgent(binding.webView.context, contentSelector)
        binding.webView.settings.userAgentString = userAgent

        val targetUrl = loginUrl?.takeIf { it.isNotEmpty() } ?: redirectUrl
        binding.webView.loadUrl(targetUrl)
    }
}
