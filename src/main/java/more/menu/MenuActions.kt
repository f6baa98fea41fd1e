/*
 * Opens outside apps for the More tab: the store listing, any web link and a feedback e-mail.
 * Every path ends in startActivity, and a missing target app is caught instead of crashing.
 */
package more.menu

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.code.app.R

/** The links the More tab opens in other apps. */
object MenuActions {
    /** Opens this app's store listing to rate it, over https when no app takes `market:`. */
    @JvmStatic
    fun launchAction(activity: Activity) {
        try {
            // The market: scheme is tried first. If nothing handles it, the same listing opens
            // over https, and that attempt falls back to a toast in turn.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
        } catch (e: ActivityNotFoundException) {
            openUrl(activity, "https://play.google.com/store/apps/details?id=" + activity.packageName)
        }
    }

    /** Opens [url] in the app that takes it; without one a message says so. */
    @JvmStatic
    fun openUrl(activity: Activity, url: String) = open(activity, Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /** Starts an e-mail about the app in the user's mail app. */
    @JvmStatic
    fun openFeedback(activity: Activity) {
        // ACTION_SENDTO with a bare mailto: lets only mail apps answer. The subject is set to the
        // app's name.
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        open(activity, mail.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name)))
    }

    private fun open(activity: Activity, intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.msg_no_app_for_link, Toast.LENGTH_SHORT).show()
        }
    }
}
