/*
 * Callback for a loaded page of downloads, carrying the page number, the filtered total and the
 * overall status summary.
 */
package paging

import com.code.app.downloader.model.DownloadSummary
import com.code.app.downloader.model.DownloadUpdate

/** Gets one page of downloads with the number of downloads the page's filter keeps. */
fun interface PageListener {
    fun onPageLoaded(list: List<DownloadUpdate>, page: Int, filteredCount: Int, summary: DownloadSummary)
}
