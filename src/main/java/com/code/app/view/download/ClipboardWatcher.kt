/*
 * Reacts to clipboard changes for AutoDownloadService. When download autofill is on and the copied
 * text is a URL that the social interactor supports, it brings MainActivity forward.
 */
package com.code.app.view.download

import android.content.ClipboardManager
import android.content.Intent
import com.code.app.view.main.MainActivity
import app.ui.AndroidUtils

class ClipboardWatcher(private val service: AutoDownloadService) : ClipboardManager.OnPrimaryClipChangedListener {

    override fun onPrimaryClipChanged() {
        with(service) {
            if (!preferences.get().getBoolean(getString(R.string.key_autofill_downloads), true)) {
                return
            }

            val url = AndroidUtils.getClipboardUrl(this) ?: return

            if (!socialInteractor.get().isSupportedUrl(url)) {
                return
            }

            val intent = Intent(this, MainActivity::class.java).apply {
                // NEW_TASK is required because the context is a service, not an activity.
                // REORDER_TO_FRONT lets an existing MainActivity come to the front.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
            startActivity(intent)
        }
    }
    
}
