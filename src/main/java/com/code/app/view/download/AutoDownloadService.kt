/*
 * A started, unbound service whose only work is keeping one ClipboardWatcher registered on the
 * system clipboard from onCreate to onDestroy. SocialInteractor treats a link as belonging to a
 * served site when ContentSelectors finds a selector for it in the current config.
 */
package com.code.app.view.download

import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import app.config.AppConfigHolder
import javax.inject.Provider
import preference.PreferenceUtils
import selector.ContentSelectors

/** Runs beside the app and, while it runs, lets ClipboardWatcher open the app for a copied link. */
class AutoDownloadService : Service() {
    /**
     * These Providers build a new object on each get; nothing is cached.
     */
    val preferences: Provider<SharedPreferences> = Provider { PreferenceUtils.get(this) }
    val socialInteractor: Provider<SocialInteractor> = Provider { SocialInteractor(this) }
    /**
     * Removal needs the same instance that was added, so the watcher is kept in a field.
     */
    private val watcher = ClipboardWatcher(this)

    // the clipboard AndroidUtils.getClipboardUrl reads
    private fun clipboard() = applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    override fun onCreate() {
        super.onCreate()
        clipboard().addPrimaryClipChangedListener(watcher)
    }

    override fun onDestroy() {
        clipboard().removePrimaryClipChangedListener(watcher)
        super.onDestroy()
    }

    /**
     * Returning null refuses binding, so the service runs only when started, as MainActivity does.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}

/** Tells the links of the sites the app serves: those of the config's selectors. */
class SocialInteractor(private val context: Context) {
    fun isSupportedUrl(url: String) = ContentSelectors.select(context, AppConfigHolder.config, url) != null
}
