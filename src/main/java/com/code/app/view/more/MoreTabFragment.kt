/*
 * Builds the drawer's More tab. A toolbar menu and an item list both send clicks to one
 * MoreMenuClickHandler, which calls back into this fragment's public methods. The list comes from
 * ITEMS, each string id paired with its text. Billing state is created lazily from the application
 * context and shared through getBillingProvider.
 */
package com.code.app.view.more

import adapter.ItemAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfigHolder
import com.code.app.R
import com.limurse.iap.BillingState
import javax.inject.Provider
import more.menu.MenuActions
import more.menu.MoreMenuClickHandler
import more.menu.MoreMenuItem

/** The More tab in MainActivity's drawer: the app's links, sharing, purchases and settings. */
class MoreTabFragment : Fragment() {

    /**
     * Lazy, so it is created on first use; using it before the fragment is attached throws through
     * requireContext.
     */
    private val billing by lazy { BillingState(requireContext().applicationContext) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_more, container, false)
        val handler = MoreMenuClickHandler(this)
        val toolbar = view.findViewById<Toolbar>(R.id.more_toolbar)
        toolbar.inflateMenu(R.menu.menu_more)
        toolbar.setOnMenuItemClickListener(handler)
        // Each item keeps its string id and its resolved title, in ITEMS order.
        val adapter = ItemAdapter(ITEMS.map { MoreMenuItem(it, getString(it)) })
        adapter.listener = handler
        val list = view.findViewById<RecyclerView>(R.id.more_list)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        return view
    }

    /** Opens the config's update page, else the store listing. */
    fun checkForUpdate() {
        val url = AppConfigHolder.config.updateUrl
        // A null or empty update URL falls back to MenuActions.launchAction.
        if (url.isNullOrEmpty()) MenuActions.launchAction(requireActivity()) else MenuActions.openUrl(requireActivity(), url)
    }

    /** Shows the terms of use; [cancelable] lets Back close them. */
    fun showTerms(cancelable: Boolean) {
        dialog(R.string.more_terms, cancelable).setMessage(R.string.terms_text).show()
    }

    /** Lists the artists with the most tracks on the device; [cancelable] lets Back close the list. */
    fun showTopArtists(cancelable: Boolean) {
        val counts = mutableMapOf<String, Int>()
        // A null cursor leaves counts empty, so the dialog shows no_artists.
        requireContext().contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media.ARTIST), null, null, null)
            ?.use { while (it.moveToNext()) it.getString(0)?.let { a -> counts[a] = (counts[a] ?: 0) + 1 } }
        // Example: counts A=3, B=5, C=1 give B, A, C. Only the top ten are kept, and ties stay in
        // first-seen order because the sort is stable over an insertion-ordered map.
        val names = counts.entries.sortedByDescending { it.value }.take(10).map { it.key }
        val builder = dialog(R.string.more_top_artists, cancelable)
        // The items get a null listener, so tapping a name only closes the dialog.
        if (names.isEmpty()) builder.setMessage(R.string.no_artists) else builder.setItems(names.toTypedArray(), null)
        builder.show()
    }

    /**
     * Every dialog gets an OK button that only closes it.
     */
    private fun dialog(title: Int, cancelable: Boolean) =
        AlertDialog.Builder(requireContext()).setTitle(title).setCancelable(cancelable).setPositiveButton(android.R.string.ok, null)

    /** Offers the app's store link to the share targets the user picks. */
    fun inviteFriends() {
        // Does nothing when the fragment is detached.
        val activity = activity ?: return
        // The store link is built from this app's package name.
        val link = "https://play.google.com/store/apps/details?id=" + activity.packageName
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text, getString(R.string.app_name), link))
        activity.startActivity(Intent.createChooser(send, getString(R.string.more_invite)))
    }

    /**
     * Every get returns the same lazily created instance.
     */
    fun getBillingProvider(): Provider<BillingState> = Provider { billing }

    /** Tells the result of a purchase request: -1 when billing is not available, else the purchases restored. */
    fun onBillingResult(result: Int) {
        // A result that arrives after the fragment detaches is dropped.
        val context = context ?: return
        // Any value other than -1, including 0, is shown as a count of restored purchases.
        val text = if (result == -1) getString(R.string.billing_unavailable) else getString(R.string.purchases_restored, result)
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /** The menu, by the numbers of its title strings. */
        private val ITEMS = listOf(
            R.string.more_update, R.string.more_check_update, R.string.more_share_app, R.string.more_invite,
            R.string.more_tell_friend, R.string.more_rate, R.string.more_review, R.string.more_restore,
            R.string.more_site, R.string.more_facebook, R.string.more_twitter, R.string.more_apps,
            R.string.more_top_artists, R.string.more_terms
        )

        /**
         * Static for Java callers; it forwards to MenuActions.openUrl.
         */
        @JvmStatic
        fun openDeveloperPage(activity: Activity, url: String) = MenuActions.openUrl(activity, url)
    }
}
