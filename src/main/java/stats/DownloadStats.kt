package stats

import com.code.app.downloader.manager.DownloadManager
import com.code.app.downloader.model.DownloadSummary

/** Counts the manager's downloads by status. */
fun DownloadManager.createSummary(): DownloadSummary =
    updates.let { list -> DownloadSummary(list.groupingBy { it.status }.eachCount(), list.size) }
