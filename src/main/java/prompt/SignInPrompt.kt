/*
 * Drives sign-in for a download URL. offerSignIn finds the site selector and shows the prompt. The
 * positive button, PromptClickListener, puts WebSignInFragment in place and hands it to
 * SignInPromptAction. SignInDismissCallback runs when that page closes. Each step looks up the
 * selector again from the URL.
 */
package prompt

import alert.AlertBuilder
import android.content.DialogInterface
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.config.AppConfigHolder
import com.code.app.R
import com.code.app.view.download.SignInPromptAction
import com.code.app.view.download.SignInPromptHost
import com.code.app.view.download.WebSignInFragment
import com.code.domain.app.model.ContentSelector
import logging.AppLogging
import preference.PreferenceUtils
import selector.ContentSelectors
import social.LoginUtils

/** Shows the sign-in prompt for [url], as [SignInPromptAction] (kind 0) sets it up. */
fun offerSignIn(host: SignInPromptHost, activity: FragmentActivity, url: String): AlertDialog {
    // The selector is null when no site matches, and SignInPromptAction receives it as it is.
    val selector = ContentSelectors.select(activity, AppConfigHolder.config, url)
    val alert = AlertBuilder(activity)
    SignInPromptAction(host, selector, activity, url).invoke(alert)
    return alert.show()
}

/** The prompt's positive button: opens [WebSignInFragment] over the download screen and loads the login page. */
class PromptClickListener(
    val host: SignInPromptHost,
    val activity: FragmentActivity,
    val url: String,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Here a missing selector becomes an empty-pattern one whose rlgnInfo is null.
        val selector = ContentSelectors.select(activity, AppConfigHolder.config, url) ?: ContentSelector("")
        val fragment = WebSignInFragment()
        fragment.preferences = PreferenceUtils.get(activity)
        val fragments = activity.supportFragmentManager
        fragments.beginTransaction()
            .replace(R.id.content_frame, fragment)
            .addToBackStack(null)
            .commit()
        // Running the transaction at once attaches the fragment before SignInPromptAction sets it
        // up.
        fragments.executePendingTransactions()
        SignInPromptAction(selector, url, host, activity).invoke(fragment)
    }
}

/** Runs once when the sign-in page goes: keeps the cookies the page got and logs the outcome. */
class SignInDismissCallback(
    val contentSelector: ContentSelector?,
    val url: String,
    val host: SignInPromptHost,
    val activity: FragmentActivity,
) : () -> Unit {
    override fun invoke() {
        // flush writes the cookies gathered by the page to persistent storage.
        CookieManager.getInstance().flush()
        val pattern = contentSelector?.rlgnInfo?.rqLgnCSgdIPat ?: ""
        // This only reads the flag that LoginUtils.saveLoginState stored and changes nothing.
        val signedIn = LoginUtils.isSignedIn(PreferenceUtils.get(host.hostContext()), pattern)
        AppLogging.info("Sign-in page closed for $url, signed in: $signedIn")
    }
}
