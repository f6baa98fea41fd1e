/*
 * Taps each entry of the More tab in MainActivity's drawer and checks what it does: the Intent
 * Robolectric recorded, a dialog or a toast. The activity, tab and main looper come from field
 * initializers, so every test gets a fresh activity. tap finds an item by its string id, clicks
 * its row, drains the looper and takes the next started Intent. open and next build on that; toast
 * reads Robolectric's latest toast.
 */
package com.code.app.view.more

import adapter.ItemAdapter
import android.content.*
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfigHolder
import com.code.app.R
import com.code.app.view.main.MainActivity
import com.code.domain.app.model.AppConfig
import java.time.Duration
import more.menu.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "h2000dp")
class MoreTabFragmentTest {
    // The h2000dp screen is tall enough to lay out every row, which tap needs, because
    // findViewHolderForAdapterPosition gives null for a row that is not laid out.
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val tab = a.supportFragmentManager.findFragmentById(R.id.drawer_frame) as MoreTabFragment
    private val looper = shadowOf(Looper.getMainLooper())

    /** Taps item [id]; gives what it started. */
    private fun tap(id: Int): Intent? {
        val list = tab.requireView().findViewById<RecyclerView>(R.id.more_list)
        val adapter = list.adapter as ItemAdapter
        // first throws NoSuchElementException if no item has this id.
        val at = (0 until adapter.itemCount).first { (adapter.getItem(it) as MoreMenuItem).id == id }
        list.findViewHolderForAdapterPosition(at)!!.itemView.performClick()
        looper.idle()
        return next()
    }

    // Robolectric removes each Intent it returns, so every started activity is seen only once; the
    // result is null when nothing started.
    private fun next() = shadowOf(a).nextStartedActivity

    // Takes the data of the started Intent and throws if the tap started nothing.
    private fun open(id: Int) = tap(id)!!.dataString

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun update() {
        // the shipped config has no update URL
        assertEquals("market://details?id=com.example.app", open(R.string.more_update))
        AppConfigHolder.config = AppConfig(updateUrl = "https://u.example.com")
        assertEquals("https://u.example.com", open(R.string.more_update))
    }

    @Test
    fun invite() {
        assertEquals(Intent.ACTION_CHOOSER, tap(R.string.more_invite)!!.action)
        // Share app starts nothing at once; its chooser comes only after 300 ms of looper time.
        assertNull(tap(R.string.more_share_app))
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(Intent.ACTION_CHOOSER, next().action)
    }

    @Test
    fun pagesAndLinks() {
        AppConfigHolder.config = AppConfig(site = "https://s.example.com", twitterUrl = "https://t.example.com", facebookUrl = "fb://page/1")
        val links = listOf("https://s.example.com", "https://t.example.com", "https://www.facebook.com/pg/1",
            "https://play.google.com/store/apps/dev?id=0000000000000000000", "market://details?id=com.code.app")
        assertEquals(links, listOf(R.string.more_site, R.string.more_twitter, R.string.more_facebook, R.string.more_apps, R.string.more_rate).map { open(it) })
        // Terms and top artists open dialogs, not activities.
        tap(R.string.more_terms)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        tap(R.string.more_top_artists)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun restorePurchases() {
        // With no store service in the package manager, the restore reports that billing is
        // unavailable.
        tap(R.string.more_restore)
        assertEquals(a.getString(R.string.billing_unavailable), toast())
        // Registering a service that answers the billing bind action and marking the connection
        // ready lets the restore run. BillingService owns no purchases, so the message reports 0.
        val store = ComponentName("com.android.vending", "B")
        shadowOf(a.packageManager).addServiceIfNotPresent(store)
        shadowOf(a.packageManager).addIntentFilterForService(store, IntentFilter("com.android.vending.billing.InAppBillingService.BIND"))
        tab.getBillingProvider().get().isReady = true
        tap(R.string.more_restore)
        val restored = a.getString(R.string.purchases_restored, 0)
        // The count reaches the main thread from other work, so the loop polls up to 100 times, 20
        // ms apart, and drains the looper on each try.
        for (i in 0 until 100) if (toast() != restored) Thread.sleep(20).also { looper.idle() }
        assertEquals(restored, toast())
    }

    @Test
    fun toolbarActions() {
        val menu = tab.requireView().findViewById<Toolbar>(R.id.more_toolbar).menu
        assertTrue(menu.performIdentifierAction(R.id.action_settings, 0))
        assertTrue(next().component!!.className.endsWith("SettingsActivity"))
        assertTrue(menu.performIdentifierAction(R.id.action_send_feedback, 0))
        assertEquals("mailto:", next().dataString)
        // The handler returns false for an item it does not know and for a fragment that is not
        // attached.
        assertFalse(MoreMenuClickHandler(tab).onMenuItemClick(menu.add("x")))
        assertFalse(MoreMenuClickHandler(MoreTabFragment()).onMenuItemClick(menu.getItem(0)))
        assertTrue(menu.performIdentifierAction(R.id.action_toggle_night_mode, 0))
        assertTrue(preference.PreferenceUtils.get(a).getBoolean(a.getString(R.string.key_night_mode), false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The default night mode is process-wide, so it is reset for later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}
