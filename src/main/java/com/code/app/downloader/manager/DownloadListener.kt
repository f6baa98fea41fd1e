/*
 * Listener for download changes; onUpdate does nothing by default, so implementers override it
 * only when needed.
 */
package com.code.app.downloader.manager

import com.code.app.downloader.model.DownloadUpdate
import java.io.Serializable

/** Gets every change of a download from the manager. */
interface DownloadListener {
    fun onUpdate(update: DownloadUpdate, extras: Serializable?) {}
}
