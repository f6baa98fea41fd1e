/*
 * Requests folder access through the storage helper only when its absolute path currently lacks
 * it.
 */
package com.code.app.downloader.manager

import com.code.app.safhelper.SafStorageHelper
import java.io.File

internal suspend fun DownloadManager.ensureFolderAccess(
    sam: SafStorageHelper,
    folder: File
) {
    if (!sam.hasAccess(folder.absolutePath)) {
        sam.requestAccess(context, folder)
    }
}
