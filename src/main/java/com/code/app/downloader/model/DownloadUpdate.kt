/*
 * The status enum and the immutable update and summary values that the download engine hands to
 * its listeners and screens.
 */
package com.code.app.downloader.model

import java.io.Serializable

/** The states a download goes through in the engine. */
enum class DownloadStatus {
    /**
     * Declaration order matters, because the engine compares statuses: everything up to PAUSED
     * counts as running.
     */
    ADDED, QUEUED, CONNECTING, DOWNLOADING, PROCESSING, PAUSED, CANCELLING, CANCELLED, COMPLETED, FAILED
}

/** The state of one download at one moment, as listeners get it: bytes so far, total (-1 unknown). */
data class DownloadUpdate(
    val id: Int,
    val url: String,
    val file: String,
    val status: DownloadStatus,
    val downloaded: Long = 0L,
    val total: Long = -1L,
    val error: String? = null
) : Serializable

/** How many downloads are in each status; filter is the status a page was filtered by. */
data class DownloadSummary(
    val counts: Map<DownloadStatus, Int>,
    val total: Int,
    val filter: DownloadStatus? = null
) {
    /**
     * With a filter, the count for that status, or 0 when none have it; without a filter, the
     * total.
     */
    fun filteredCount(): Int = if (filter == null) total else counts[filter] ?: 0
}
