/*
 * Keeps a signed-in flag per pattern in preferences, and checks URLs and WebView cookies against a
 * site's signed-in regex.
 */
package social

import android.content.SharedPreferences
import android.webkit.CookieManager

/** Tells and keeps whether the user is signed in to a site, by the site's signed-in pattern. */
object LoginUtils {
    private const val KEY_PREFIX = "signed_in_"

    /** True when [pattern] (not blank) is found in one of [urls] or in the cookies the WebView holds for it. */
    @JvmStatic
    fun matches(pattern: String, urls: List<String>): Boolean {
        if (pattern.isBlank()) return false
        val regex = Regex(pattern)
        val cookies = CookieManager.getInstance()
        // A URL counts if the regex is found in the URL itself or in its cookie string. An empty
        // list gives false.
        return urls.any { regex.containsMatchIn(it) || cookies.getCookie(it)?.let(regex::containsMatchIn) == true }
    }

    /** Saves that [pattern] is signed in, with its cookie domains [cds]. */
    @JvmStatic
    fun saveLoginState(prefs: SharedPreferences, cds: List<String>, pattern: String) {
        prefs.edit().putStringSet(KEY_PREFIX + pattern, cds.toSet()).apply()
    }

    /**
     * Only whether the key exists counts, so the saved cookie domains never affect the answer.
     */
    @JvmStatic
    fun isSignedIn(prefs: SharedPreferences, pattern: String): Boolean = prefs.contains(KEY_PREFIX + pattern)
}
