/*
 * Handles taps on the More tab: list rows come in through onItemClick and toolbar menu items
 * through onMenuItemClick. Each method first takes the host activity from the fragment and stops
 * if there is none, then branches on the clicked item's id. List rows lead to fragment methods,
 * MenuActions helpers or external view intents whose targets come from AppConfigHolder.config.
 * Toolbar items open settings or feedback, or flip the stored night mode flag and recreate the
 * activity.
 */
package more.menu

import adapter.ItemAdapter
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import callback.ResultCallback
import com.code.app.R
import com.code.app.view.main.MainActivity
import com.code.app.view.main.NightMode
import com.code.app.view.more.MoreTabFragment
import com.code.app.view.more.settings.SettingsActivity
import app.config.AppConfigHolder
import dispatch.IoDispatcher
import kotlinx.coroutines.B_2
import listener.ItemClickListener
import logging.AppLogging
import prefs.PreferenceNames

/**
 * Implements both listener interfaces, so one instance can serve the list and the toolbar; it
 * keeps no state besides the fragment.
 */
class MoreMenuClickHandler(val fragment: MoreTabFragment) : Toolbar.OnMenuItemClickListener, ItemClickListener {

    override fun onItemClick(adapter: ItemAdapter, view: View, position: Int) {
        // A detached fragment has no activity, so the tap is ignored.
        val activity = fragment.activity ?: return
        // Assumes the adapter only holds MoreMenuItem rows; any other type makes this cast throw
        // ClassCastException.
        val item = adapter.getItem(position) as MoreMenuItem
        val appConfig = AppConfigHolder.config

        // Ids are string resources, so branches match R.string labels; an id without a branch does
        // nothing.
        when (item.id) {
            R.string.more_update -> {
                val context = fragment.activity ?: return

                // With no update URL configured, the user is sent to the store listing; otherwise
                // the fragment runs its own update check.
                if (TextUtils.isEmpty(AppConfigHolder.config.updateUrl)) {
                    val uri = Uri.parse("market://details?id=com.example.app")
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    // NEW_TASK and MULTIPLE_TASK open the store in a separate task, and NO_HISTORY
                    // keeps its page off the back stack once the user leaves it.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                    try {
                        context.startActivity(goToMarket)
                    } catch (e: ActivityNotFoundException) {
                        // Reached when no installed app handles the market scheme; the same
                        // listing is then opened as an https page.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")))
                    }
                } else {
                    fragment.checkForUpdate()
                }
            }
            R.string.more_rate -> {
                MenuActions.launchAction(activity)
            }
            R.string.more_review -> {
                MenuActions.launchAction(activity)
            }
            R.string.more_terms -> {
                fragment.showTerms(true)
            }
            R.string.more_top_artists -> {
                fragment.showTopArtists(true)
            }
            R.string.more_site -> {
                MenuActions.openUrl(activity, appConfig.site!!)
            }
            R.string.more_share_app -> {
                (fragment.activity as? MainActivity)?.let {
                    it.closeDrawer()
                    // The invite is posted 300 ms after closeDrawer on the main thread. When the
                    // activity is not a MainActivity, nothing happens at all.
                    Handler(Looper.getMainLooper()).postDelayed({ fragment.inviteFriends() }, 300)
                }
            }
            R.string.more_invite -> {
                fragment.inviteFriends()
            }
            R.string.more_tell_friend -> {
                fragment.inviteFriends()
            }
            R.string.more_restore -> {
                val billingState = fragment.getBillingProvider().get()
                val callback = ResultCallback(fragment, 18)
                val context = billingState.context
                val packageManager = context.packageManager
                val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
                intent.setPackage("com.android.vending")
                // Lists services that answer the billing bind action inside the store package; an
                // empty or null result counts as no billing.
                val services = packageManager.queryIntentServices(intent, 0)
                // Billing needs the Play Store billing service and a ready connector
                if ((services?.size ?: 0) <= 0 || billingState.connector == null || !billingState.isReady) {
                    // -1 is reported through the callback, and the return leaves onItemClick
                    // without starting a restore.
                    callback.onResult(-1)
                    return
                }
                // The callback is stored on billingState before the restore work is launched.
                billingState.resultCallback = callback
                val connector = billingState.connector
                if (connector != null) {
                    val service = connector.a()
                    B_2.w(B_2.b(IoDispatcher.instance), null, null, com.limurse.iap.e_2(service, null), 3)
                }
            }
            R.string.more_check_update -> {
                fragment.checkForUpdate()
            }
            R.string.more_facebook -> {
                fragment.activity?.let {
                    // A null facebookUrl throws here, while an empty one makes the branch do
                    // nothing.
                    val uri = AppConfigHolder.config.facebookUrl!!
                    if (!TextUtils.isEmpty(uri)) {
                        try {
                            val packageManager = it.packageManager
                            val facebookUri = Uri.parse(uri)
                            val intent = Intent(Intent.ACTION_VIEW, facebookUri)
                            // resolveActivity returns null when no installed app can handle the
                            // link, which triggers the web fallback below.
                            if (intent.resolveActivity(packageManager) != null) {
                                it.startActivity(intent)
                            } else {
                                AppLogging.logger.info()
                                if (uri.startsWith("fb://page/")) {
                                    val newUri = "https://www.facebook.com/pg/" + uri.replace("fb://page/", "")
                                    MenuActions.openUrl(it, newUri)
                                }
                            }
                        } catch (e: ActivityNotFoundException) {
                            // This catch comes before the general Exception one; in the reverse
                            // order this more specific handler would never be reached.
                            Toast.makeText(it, it.getString(R.string.msg_no_app_for_link), Toast.LENGTH_SHORT).show()
                            AppLogging.logger.error()
                        } catch (e: Exception) {
                            Toast.makeText(it, it.getString(R.string.msg_link_failed), Toast.LENGTH_SHORT).show()
                            AppLogging.logger.error()
                        }
                    }
                }
            }
            R.string.more_twitter -> {
                fragment.activity?.let {
                    val twitterUrl = AppConfigHolder.config.twitterUrl!!
                    MenuActions.openUrl(it, twitterUrl)
                }
            }
            R.string.more_apps -> {
                // When developerSite is null, the fixed developer page URL is used.
                val moreAppsUrl = appConfig.developerSite
                        ?: "https://play.google.com/store/apps/dev?id=0000000000000000000"
                MoreTabFragment.openDeveloperPage(activity, moreAppsUrl)
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Returning false while detached leaves the menu click unconsumed.
        val activity = fragment.activity ?: return false

        when (item.itemId) {
            R.id.action_settings -> {
                fragment.activity?.let {
                    it.startActivity(Intent(it, SettingsActivity::class.java))
                }
                return true
            }

            R.id.action_send_feedback -> {
                MenuActions.openFeedback(activity)
                return true
            }

            R.id.action_toggle_night_mode -> {
                val mainActivity = fragment.activity
                if (mainActivity is AppCompatActivity) {
                    // The saved mode is applied before isOn is read. The inverted value is written
                    // with apply(), which updates the in-memory preferences at once. It is then
                    // applied again and the activity recreated so the new mode takes effect.
                    NightMode.applySaved(mainActivity)
                    val nightMode = !NightMode.isOn(mainActivity)
                    val preferences = mainActivity.getSharedPreferences(PreferenceNames.getPreferencesName(mainActivity), Context.MODE_PRIVATE)
                    preferences.edit().putBoolean(mainActivity.getString(R.string.key_night_mode), nightMode).apply()
                    NightMode.applySaved(mainActivity)
                    mainActivity.recreate()
                }
                return true
            }
        }
        // Unmatched menu ids return false so other handlers may process them.
        return false
    }
}
