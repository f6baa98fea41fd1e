package com.code.app.view.download

import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.config.AppConfigHolder
import com.code.app.R
import com.code.app.view.main.MainActivity
import com.code.domain.app.model.AppConfig
import com.code.domain.app.model.ContentSelector
import com.code.domain.app.model.RequireLoginInfo
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import preference.PreferenceUtils
import prompt.PromptClickListener
import prompt.offerSignIn
import social.LoginUtils

/** The sign-in jobs from the download screen of MainActivity, for a site on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which setUp
     * starts and tearDown shuts down.
     */
    private val server = MockWebServer()
    private lateinit var activity: MainActivity
    private lateinit var local: String
    private val login get() = "http://localhost:${server.port}/login"
    /**
     * A getter, because it needs the activity that setUp builds.
     */
    private val prefs get() = PreferenceUtils.get(activity)

    @Before
    fun setUp() {
        server.start()
        local = "http://127.0.0.1:${server.port}"
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // The first URL is what the page loads first and the second becomes its redirectUrl.
        // "/feed|sid=" is the pattern LoginUtils.isSignedIn checks, "UA-test/1" becomes the
        // WebView's user agent and "Local" is the name in the prompt.
        AppConfigHolder.config = AppConfig(selectors = listOf(
            ContentSelector("^127\\.0\\.0\\.1$", "Local", "UA-test/1",
                RequireLoginInfo(login, "$local/home", listOf("$local/"), "/feed|sid=")),
            ContentSelector("^localhost$", "NoLogin"),
        ))
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Robolectric's main looper is paused, so posted work such as fragment transactions runs only
     * when this drains it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun current() = activity.supportFragmentManager.findFragmentById(R.id.content_frame)

    /**
     * Clicks the prompt's positive button as the dialog would, with no dialog, and returns the
     * page that replaced the start screen. The casts fail if the start screen is not a
     * SignInPromptHost or if the click did not navigate.
     */
    private fun open(url: String = "$local/p/1"): WebSignInFragment {
        val host = current() as SignInPromptHost
        PromptClickListener(host, activity, url).onClick(null, DialogInterface.BUTTON_POSITIVE)
        idle()
        return current() as WebSignInFragment
    }

    /**
     * Taps the menu item as a user would; each call flips the fix_sign_in preference.
     */
    private fun toggleFix(page: WebSignInFragment) = page.binding.toolbar.menu.performIdentifierAction(R.id.action_fix_sign_in, 0)

    @Test
    fun promptNamesAppShowsProviderImageAndItsButtonsWork() {
        val host = current() as SignInPromptHost
        fun offer(url: String) = offerSignIn(host, activity, url).also { idle() }
        // Reads the fill colour the prompt gives its provider image.
        fun colorOf(d: AlertDialog) = (d.findViewById<ImageView>(R.id.signInImg)!!.drawable as GradientDrawable).color!!.defaultColor
        // A host that matches no selector gets a different fixed colour from the Local site below.
        assertEquals(0xFFE53935.toInt(), colorOf(offer("https://photos.example.com/p/1")))
        val dialog = offer("$local/p/1")
        assertEquals("Sign in to Local to download this.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(0xFF757575.toInt(), colorOf(dialog))
        // Cancel only closes the prompt and leaves the download screen; the positive button,
        // below, replaces it with the sign-in page.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        offer("$local/p/1").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(current() is WebSignInFragment)
    }

    @Test
    fun pageLoadsLoginWithSiteAgentTogglesFixAndClosesOnce() {
        val page = open()
        assertEquals("$local/home", page.redirectUrl)
        assertEquals(login, shadowOf(page.binding.webView).lastLoadedUrl)
        assertEquals("UA-test/1", page.binding.webView.settings.userAgentString)

        // Preferences start empty in each Robolectric test, so the fix begins off.
        val item = page.binding.toolbar.menu.findItem(R.id.action_fix_sign_in)
        assertEquals("Sign-in fix: off", item.title)
        toggleFix(page)
        assertTrue(prefs.getBoolean("fix_sign_in", false))
        assertEquals("Sign-in fix: on", item.title)

        // Wraps the page's callback to count its runs. After the toolbar's navigation button
        // closes the page, the callback must have run exactly once and been set to null, so a
        // later close cannot run it again.
        val dismiss = page.onDismissCallback!!
        var runs = 0
        page.onDismissCallback = { runs++; dismiss() }
        val toolbar = page.binding.toolbar
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        idle()
        assertFalse(current() is WebSignInFragment)
        assertEquals(1, runs)
        assertNull(page.onDismissCallback)
    }

    @Test
    fun signInCompletesByPageUrlCookieDomainOrRedirect() {
        val cookies = CookieManager.getInstance()
        // Sign-in completes in three ways: a page URL matching "/feed", a "sid=" cookie for the
        // site, or reaching the redirect URL. Prefs and cookies are cleared each round so that one
        // round's sign-in cannot make the next one pass.
        for (step in listOf("$local/feed", "cookie", "$local/home")) {
            prefs.edit().clear().commit()
            cookies.removeAllCookies(null)
            val page = open()
            val view = page.binding.webView
            val client = shadowOf(view).webViewClient
            // The progress indicator shows from page start until page finish.
            client.onPageStarted(view, login, null)
            assertEquals(View.VISIBLE, page.binding.indicator.visibility)
            client.onPageFinished(view, login)
            assertEquals(View.GONE, page.binding.indicator.visibility)
            // Committing the login page itself is not a sign-in, so the page must still be on
            // screen.
            client.onPageCommitVisible(view, login)
            idle()
            assertTrue(current() === page)
            // In the cookie round the page commits the login URL again, so only the cookie can
            // count as signed in.
            if (step == "cookie") cookies.setCookie("$local/", "sid=42")
            client.onPageCommitVisible(view, if (step == "cookie") login else step)
            idle()
            // Completion is stored in the preferences under the site's pattern, and the page
            // closes.
            assertTrue(step, LoginUtils.isSignedIn(prefs, "/feed|sid="))
            assertFalse(step, current() is WebSignInFragment)
        }
        // A site without login info never counts as signed in: the page stays until closed.
        val page = open(login)
        shadowOf(page.binding.webView).webViewClient.onPageCommitVisible(page.binding.webView, login)
        idle()
        assertTrue(current() === page)
    }

    @Test
    fun fixRefetchesCrossOriginGetsWithCorsHeaders() {
        val page = open()
        val client = shadowOf(page.binding.webView).webViewClient
        fun req(url: String, method: String = "GET", main: Boolean = false) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = main
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = mapOf("Origin" to "http://other.example", "X-Test" to "1", "Cookie" to "c=1")
        }
        val view = page.binding.webView
        // With the fix off nothing is intercepted, and null lets the WebView load the request
        // itself.
        assertNull(client.shouldInterceptRequest(view, req("$local/api")))
        toggleFix(page)
        // The fetch happens inside shouldInterceptRequest, so the response must be queued before
        // the call.
        server.enqueue(MockResponse().setResponseCode(403).setBody("denied")
            .setHeader("Content-Type", "text/plain; charset=ISO-8859-1").setHeader("Content-Encoding", "gzip"))
        val res = client.shouldInterceptRequest(view, req("$local/api"))!!
        assertEquals(403, res.statusCode)
        assertEquals(listOf("denied", "ISO-8859-1"), listOf(res.data.reader().readText(), res.encoding))
        assertEquals("http://localhost", res.responseHeaders["Access-Control-Allow-Origin"])
        val sent = server.takeRequest()
        assertEquals("1", sent.getHeader("X-Test"))
        // The JVM's HttpURLConnection drops Origin and Sec-* headers (Android's sends them).
        assertEquals("http://127.0.0.1/", sent.getHeader("Referer"))
        assertNull(sent.getHeader("Cookie"))
        // Main-frame loads, POSTs and requests to localhost, the page's own host, go to the
        // WebView; the count of 1 shows that none of them reached the server.
        assertNull(client.shouldInterceptRequest(view, req("$local/", main = true)))
        assertNull(client.shouldInterceptRequest(view, req("$local/api", "POST")))
        assertNull(client.shouldInterceptRequest(view, req("http://localhost:${server.port}/app.js")))
        assertEquals(1, server.requestCount)
    }
}
