/*
 * Reloads persisted downloads, starts pending ones, then refreshes range 0 to Int.MAX_VALUE.
 */
package com.code.app.downloader.manager

internal suspend fun DownloadManager.resetDownloads(
) {
    loadPersistedDownloads()
    startPendingDownloads()
    refreshDownloads(false, 0, Int.MAX_VALUE) { }
}
