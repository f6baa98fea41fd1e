/*
 * Keeps every download in an insertion-ordered map guarded by its own lock, and runs each one as a
 * coroutine on an IO scope. Every status change goes through set, which replaces the update,
 * rewrites the whole JSON list, tells listeners and redraws the notifications. enqueue, resume and
 * retry go through start, which cancels and joins any earlier job before transfer or fetchHls
 * runs. Those two pass their own job to set, so late updates from a job that was paused or
 * cancelled are dropped. loadPersistedDownloads must run before startPendingDownloads for saved
 * downloads to restart, and it keeps nextId above every loaded id.
 */
package com.code.app.downloader.manager

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.webkit.URLUtil
import app.download.Download
import app.request.DownloadRequest
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.ui.AndroidUtils
import com.code.app.R
import com.code.app.downloader.hls.HlsDownloader
import com.code.app.downloader.hls.HlsListener
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.DownloadStatus.*
import com.code.app.downloader.model.DownloadSummary
import com.code.app.downloader.model.DownloadUpdate
import com.code.app.downloader.model.FileInfo
import com.code.app.safhelper.DelegatingStorageAccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import logging.AppLogging
import network.HttpStatusException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import stats.createSummary
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The download engine. A download is fetched with HTTP GET into a part file, which a pause keeps
 * and a resume continues with a Range request; when complete it moves into [folder]. `.m3u8`
 * URLs go to the HLS downloader. The list is saved in filesDir/downloads.json. While downloads
 * run, a notification shows them with Pause all, Stop all and Resume all; a failed one gets its own
 * notification with Retry. The buttons broadcast to DownloadNotificationControlReceiver.
 */
class DownloadManager(val context: Context) {

    /**
     * The SupervisorJob keeps one failing download from cancelling the other downloads on this
     * scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http = OkHttpClient()
    /**
     * Copy-on-write, so listeners can be added or removed while notifyListeners is iterating over
     * them from a download coroutine.
     */
    private val listeners = CopyOnWriteArrayList<DownloadListener>()
    /**
     * Insertion order is the order in which downloads were added or loaded, and paging, refreshing
     * and saving all follow it; every read and write of this map, and of each entry's update, is
     * done while holding its lock.
     */
    private val entries = LinkedHashMap<Int, Entry>()
    /**
     * Volatile because loadPersistedDownloads may set this flag on a different thread from the one
     * calling isInitialized.
     */
    @Volatile
    private var loaded = false
    /**
     * The id the next enqueue receives; it is only read or advanced while holding the entries
     * lock.
     */
    private var nextId = 1
    private val stateFile = File(context.filesDir, "downloads.json")
    /**
     * Part files are kept here until the download is complete; the file of a paused download
     * remains here so it can be resumed.
     */
    private val tempDir = File(context.filesDir, "download_parts")

    /** Where finished files are saved. */
    val folder: File = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        ?: File(context.filesDir, "Download")

    /**
     * Pairs a download with its latest update and the job fetching it; update and job are replaced
     * with new values, never changed in place.
     */
    private class Entry(val download: Download, var update: DownloadUpdate, var job: Job? = null)

    /**
     * A snapshot list taken under the lock, so callers can iterate it while downloads keep
     * changing.
     */
    val downloads: List<Download> get() = synchronized(entries) { entries.values.map { it.download } }

    val updates: List<DownloadUpdate> get() = synchronized(entries) { entries.values.map { it.update } }

    /** True once the saved list is loaded. */
    fun isInitialized() = loaded

    /**
     * Registering the same listener twice keeps only one registration, so each update reaches it
     * once.
     */
    fun addListener(listener: DownloadListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: DownloadListener) {
        listeners.remove(listener)
    }

    /**
     * Adds a download of url and starts it; callback gets the file's info once the server answers,
     * or the error when it fails before that. A blank fileName is guessed from the URL.
     */
    fun enqueue(fileName: String, url: String, callback: (FileInfo?, Throwable?) -> Unit) {
        // A blank name is guessed from the URL alone, because no Content-Disposition header or
        // MIME type is passed.
        val name = fileName.ifBlank { URLUtil.guessFileName(url, null, null) }
        // An HLS stream is saved as one .ts file: the name video.m3u8 becomes video.ts, and a name
        // without .m3u8 simply gains .ts.
        val path = File(folder, if (isHls(url)) name.substringBeforeLast(".m3u8") + ".ts" else name).path
        val entry = synchronized(entries) {
            // The id is taken and the entry is stored in one locked step, so two concurrent
            // enqueues never share an id.
            val id = nextId++
            Entry(Download(id, url, file = path), DownloadUpdate(id, url, path, ADDED)).also { entries[id] = it }
        }
        start(entry, callback)
    }

    /** Asks the server again for the size of download id; callback gets the update before and after. */
    fun fetchFileInfo(id: Int, request: DownloadRequest?, callback: (DownloadUpdate?, DownloadUpdate) -> Unit) {
        // An unknown id returns at once, and in that case callback is never invoked.
        val entry = entry(id) ?: return
        scope.launch {
            // Without an explicit request, the download's own request is rebuilt, so any headers
            // it needs are sent again.
            val r = request ?: AndroidUtils.createRequest(entry.download)
            var error: String? = null
            val total = try {
                // A ranged answer gives the whole size after the slash, so "bytes 0-99/5000" gives
                // 5000; otherwise Content-Length is used, and null when neither header can be
                // parsed.
                call(r.url, r.headers, r.requestMethod).use {
                    it.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
                        ?: it.header("Content-Length")?.toLongOrNull()
                }
            } catch (e: IOException) {
                // On an IOException the old total is kept and the exception's message becomes the
                // update's error.
                error = e.message
                null
            }
            // The old and new updates are taken in one locked step so they form a consistent pair;
            // this update is neither saved nor sent to listeners.
            val (old, new) = synchronized(entries) {
                entry.update to entry.update.copy(total = total ?: entry.update.total, error = error)
                    .also { entry.update = it }
            }
            callback(old, new)
        }
    }

    /**
     * One page of pageSize downloads; sortOrder 0 is ascending, sortBy 0 the id, 1 the file name,
     * 2 the size. With notify, listeners get each listed update too.
     */
    fun loadPage(
        notify: Boolean, page: Int, pageSize: Int, sortOrder: Int, filterByStatus: DownloadStatus?,
        sortBy: Int, callback: (List<DownloadUpdate>, DownloadSummary) -> Unit
    ) {
        // Sorts on one key per call: the file name, the total or the id. With sortBy 2, downloads
        // of unknown size (total -1) come first in ascending order.
        val sorted = updates.filter { filterByStatus == null || it.status == filterByStatus }
            .sortedWith(compareBy { if (sortBy == 1) File(it.file).name else if (sortBy == 2) it.total else it.id })
        // page is zero-based, so page 2 with pageSize 20 skips 40 items; a page past the end gives
        // an empty list.
        val list = (if (sortOrder == 0) sorted else sorted.reversed()).drop(page * pageSize).take(pageSize)
        if (notify) list.forEach(::notifyListeners)
        // The summary's filter is set to the status used, so its filteredCount matches this
        // listing.
        callback(list, createSummary().copy(filter = filterByStatus))
    }

    fun cancel(id: Int) {
        // An unknown id is ignored.
        val entry = entry(id) ?: return
        // Finished or already cancelled downloads keep their status and their files.
        if (entry.update.status == COMPLETED || entry.update.status == CANCELLED) return
        // Cancelling the job first makes its later set calls do nothing, so the CANCELLED state
        // with 0 bytes recorded below remains.
        entry.job?.cancel()
        AndroidUtils.deleteCacheFiles(id, tempDir.path)
        set(entry, CANCELLED, 0L)
    }

    fun cancelAll() = downloads.forEach { cancel(it.id) }

    fun cancelIds(ids: List<Int>) = ids.forEach(::cancel)

    /** Drops download id from the list; a finished file stays. */
    fun remove(id: Int) {
        // The entry is taken out under the lock before its job is cancelled, so nothing lists it
        // while it is being torn down.
        val entry = synchronized(entries) { entries.remove(id) } ?: return
        entry.job?.cancel()
        AndroidUtils.deleteCacheFiles(id, tempDir.path)
        // The saved list is rewritten without this download, so it does not come back on the next
        // load.
        save()
    }

    /** Stops a download that is under way; its part file stays for resume. */
    fun pause(id: Int) {
        val entry = entry(id) ?: return
        // ADDED, QUEUED, CONNECTING and DOWNLOADING are the states before the file is saved.
        if (entry.update.status > DOWNLOADING) return
        // The job is cancelled before PAUSED is recorded, so its own set calls are dropped; the
        // byte count comes from the part file it leaves behind.
        entry.job?.cancel()
        set(entry, PAUSED, partFile(id).length())
    }

    fun resume(id: Int) {
        val entry = entry(id) ?: return
        // Only a paused download resumes; start then continues from the length of the part file.
        if (entry.update.status == PAUSED) start(entry)
    }

    /** Starts a failed or cancelled download again from its first byte. */
    fun retry(id: Int) {
        val entry = entry(id) ?: return
        if (entry.update.status != FAILED && entry.update.status != CANCELLED) return
        // Deleting the part file makes transfer send a plain request instead of a ranged one, so
        // the download restarts from byte 0.
        AndroidUtils.deleteCacheFiles(id, tempDir.path)
        start(entry)
    }

    /** Removes download id and deletes its file. */
    fun deleteFile(id: Int) {
        // The download is read before remove, because remove drops the entry along with its file
        // path.
        val download = entry(id)?.download ?: return
        remove(id)
        // The file is deleted after the entry is gone, so no listing points at a file that is
        // missing.
        File(download.file).delete()
    }

    fun deleteIds(ids: List<Int>) = ids.forEach(::deleteFile)

    /** Reads the saved list; the downloads that the last process left under way are queued again. */
    fun loadPersistedDownloads() {
        // Any error, such as a missing key or an unknown status name, is logged and ends the
        // loading; entries read before it stay in the list.
        try {
            if (stateFile.exists()) {
                val json = JSONArray(stateFile.readText())
                synchronized(entries) {
                    for (i in 0 until json.length()) {
                        val o = json.getJSONObject(i)
                        val id = o.getInt("id")
                        val status = DownloadStatus.valueOf(o.getString("status"))
                        // Statuses up to PROCESSING were still running when the process ended, so
                        // they come back as QUEUED: DOWNLOADING becomes QUEUED, while PAUSED stays
                        // PAUSED.
                        val update = DownloadUpdate(
                            id, o.getString("url"), o.getString("file"),
                            if (status <= PROCESSING) QUEUED else status, o.getLong("downloaded"), o.getLong("total")
                        )
                        // getOrPut keeps an entry that is already in memory for the same id
                        // instead of overwriting it with the saved one.
                        entries.getOrPut(id) { Entry(Download(id, update.url, file = update.file), update) }
                        // Keeps new ids above every loaded one: loaded ids 3 and 7 make nextId 8.
                        nextId = maxOf(nextId, id + 1)
                    }
                }
            }
        } catch (e: Exception) {
            AppLogging.e(e)
        } finally {
            // The list counts as loaded even after a failure, so isInitialized does not stay
            // false.
            loaded = true
        }
    }

    fun startPendingDownloads() {
        // Queued entries that no job has started yet are collected under the lock and then started
        // after the lock is released.
        synchronized(entries) { entries.values.filter { it.update.status == QUEUED && it.job == null } }
            .forEach { start(it) }
    }

    /**
     * Sets the bytes of the downloads from offset (at most limit) that nothing is fetching to what
     * their part files hold. With notify, listeners get each refreshed update.
     */
    fun refreshDownloads(notify: Boolean, offset: Int, limit: Int, callback: (List<DownloadUpdate>) -> Unit) {
        val list = synchronized(entries) {
            entries.values.drop(offset).take(limit).onEach {
                // Downloads with an active job are skipped because their count is live, and
                // completed ones are skipped because their part file is gone, so its length of 0
                // would wipe their bytes.
                if (it.job?.isActive != true && it.update.status != COMPLETED)
                    it.update = it.update.copy(downloaded = partFile(it.download.id).length())
            }.map { it.update }
        }
        // The refreshed counts are saved even when notify is false.
        save()
        if (notify) list.forEach(::notifyListeners)
        callback(list)
    }

    /** A plain GET of url with headers. */
    fun open(url: String, headers: Map<String, String>?): InputStream = openStream(url, headers)

    /** A plain GET of url with headers: 404 throws FileNotFoundException, other errors HttpStatusException. */
    fun openStream(url: String, headers: Map<String, String>?): InputStream = call(url, headers).body!!.byteStream()

    /**
     * A blocking call. A response with code 400 or higher is closed before the throw, and the
     * caller must close any response that is returned.
     */
    private fun call(url: String, headers: Map<String, String>?, method: String = "GET"): Response {
        // The request has no body, so the method must be one that takes none, such as GET or HEAD.
        val builder = Request.Builder().url(url).method(method, null)
        headers?.forEach { (name, value) -> builder.header(name, value) }
        val response = http.newCall(builder.build()).execute()
        if (response.code >= 400) {
            response.close()
            throw if (response.code == 404) FileNotFoundException(url)
            else HttpStatusException(response.code, IOException(response.message))
        }
        return response
    }

    private fun entry(id: Int) = synchronized(entries) { entries[id] }

    /**
     * Each download's part file sits in tempDir, at a path AndroidUtils derives from the id.
     */
    private fun partFile(id: Int) = File(AndroidUtils.dataFilePath(id, 1, tempDir.path))

    /**
     * The query string and letter case are ignored, so a.M3U8?token=x counts as HLS.
     */
    private fun isHls(url: String) = url.substringBefore('?').endsWith(".m3u8", true)

    /** Runs the download on a new job, once the job before it has stopped; callback is told once. */
    private fun start(entry: Entry, callback: ((FileInfo?, Throwable?) -> Unit)? = null) {
        // The running job is captured before entry.job is replaced, so the new job can wait for it
        // to stop.
        val previous = entry.job
        set(entry, QUEUED)
        entry.job = scope.launch {
            // Waits until the old job has fully stopped, so two coroutines never write to the same
            // part file.
            previous?.cancelAndJoin()
            var pending = callback
            // Wraps callback so that it fires at most once, whether the first report is file info
            // or a failure.
            val report = { info: FileInfo?, error: Throwable? -> pending?.invoke(info, error); pending = null }
            try {
                if (isHls(entry.download.url)) fetchHls(entry, report) else transfer(entry, report)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a pause or cancel ends the job quietly instead
                // of marking the download FAILED.
                throw e
            } catch (e: Throwable) {
                set(entry, FAILED, error = e.message ?: e.toString(), job = currentCoroutineContext().job)
                // The error reaches the caller only if no file info was reported before it.
                report(null, e)
            }
        }
    }

    private suspend fun transfer(entry: Entry, report: (FileInfo?, Throwable?) -> Unit) {
        val download = entry.download
        // Each set below passes this job, so once it is cancelled its remaining updates are
        // ignored.
        val job = currentCoroutineContext().job
        set(entry, CONNECTING, job = job)
        tempDir.mkdirs()
        val part = partFile(download.id)
        // This is the resume point: a 1000-byte part file sends a ranged request from byte 1000,
        // while a missing or empty one sends a plain request.
        val offset = part.length()
        val request = if (offset > 0) AndroidUtils.createRangedRequest(download, offset)
        else AndroidUtils.createRequest(download)
        // use closes the response on every path, including a cancellation in the middle of the
        // stream.
        call(request.url, request.headers, request.requestMethod).use { response ->
            val body = response.body!!
            // A server that ignores the Range header sends the whole file again.
            var done = if (response.code == 206) offset else 0L
            // The total is the bytes already kept plus what the body announces: 1000 + 4000 =
            // 5000. A body of unknown length leaves the total at -1.
            val total = body.contentLength().let { if (it < 0) -1L else done + it }
            // The caller learns the name and size as soon as the headers arrive, before any byte
            // is written.
            report(FileInfo(download.url, File(download.file).name, total), null)
            set(entry, DOWNLOADING, done, total, job = job)
            var shown = System.currentTimeMillis()
            // Appends when continuing from done; otherwise the file is truncated, so a full resend
            // overwrites the earlier bytes.
            FileOutputStream(part, done > 0).use { out ->
                val input = body.byteStream()
                // Copies in 8 KiB chunks, checking for cancellation after each read.
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    // Checked after every read, so a pause or cancel stops writing within one
                    // chunk; the CancellationException propagates up to start.
                    currentCoroutineContext().ensureActive()
                    out.write(buffer, 0, n)
                    done += n
                    // Only the in-memory count moves on each chunk; it is saved and sent to
                    // listeners only through set or the timed refresh below.
                    synchronized(entries) { entry.update = entry.update.copy(downloaded = done) }
                    // Listeners and the notification are refreshed at most about twice a second,
                    // not on every chunk.
                    if (System.currentTimeMillis() - shown > 500) {
                        shown = System.currentTimeMillis()
                        notifyListeners(entry.update)
                        showProgress()
                    }
                }
            }
        }
        set(entry, PROCESSING, job = job)
        ensureFolderAccess(DelegatingStorageAccess(context).apply { initialize() }, folder)
        // This is the last cancellation check; after it, the file is moved and the download
        // completes.
        currentCoroutineContext().ensureActive()
        val target = File(download.file)
        target.parentFile?.mkdirs()
        // renameTo can fail, for example across file systems, so the part file is copied over the
        // target and then deleted.
        if (!part.renameTo(target)) {
            part.copyTo(target, true)
            part.delete()
        }
        AndroidUtils.deleteCacheFiles(download.id, tempDir.path)
        set(entry, COMPLETED, target.length(), target.length(), job = job)
    }

    /** Hands the playlist to the HLS downloader and waits for every job it starts. */
    private suspend fun fetchHls(entry: Entry, report: (FileInfo?, Throwable?) -> Unit) {
        val id = entry.download.id
        // Every set below passes this job, so a pause or cancel drops the HLS updates that follow
        // it.
        val job = currentCoroutineContext().job
        set(entry, CONNECTING, job = job)
        ensureFolderAccess(DelegatingStorageAccess(context).apply { initialize() }, folder)
        // A child of this job, so pausing or cancelling the download also cancels every coroutine
        // the HLS downloader starts.
        val jobs = Job(job)
        var failure: Throwable? = null
        val hls = HlsDownloader(context, CoroutineScope(Dispatchers.IO + jobs), id).apply {
            listener = object : HlsListener {
                override fun onCancelRequested(id: Int) {}
                override fun onCancelled(id: Int) {}
                override fun onError(error: Throwable, id: Int) {
                    // The failure is only recorded here; it is thrown after all HLS jobs have
                    // ended.
                    failure = error
                }
            }
        }
        // The callback records an error for the final check, or marks the download DOWNLOADING
        // without byte counts; either way the caller is told once.
        hls.fetch(entry.download.url, entry.download.file, saveResult = true) { info, error ->
            if (error != null) failure = error else set(entry, DOWNLOADING, job = job)
            report(info, error)
        }
        // complete lets jobs finish as soon as its children end, and join waits for all of them.
        jobs.complete()
        jobs.join()
        // Any final status other than COMPLETED fails the download, with the recorded error or
        // with one that names the status.
        if (hls.status != COMPLETED) throw failure ?: IOException("HLS download ${hls.status}")
        val length = File(entry.download.file).length()
        set(entry, COMPLETED, length, length, job = job)
    }

    /**
     * The only path for status changes: it swaps the update under the lock, then saves, notifies
     * and redraws outside the lock. With job null the change always applies. error defaults to
     * null, so every status change clears an earlier error.
     */
    private fun set(
        entry: Entry, status: DownloadStatus, downloaded: Long = entry.update.downloaded,
        total: Long = entry.update.total, error: String? = null, job: Job? = null
    ) {
        val update = synchronized(entries) {
            // A job that was paused or cancelled meanwhile changes nothing.
            if (job?.isActive == false) return
            entry.update.copy(status = status, downloaded = downloaded, total = total, error = error)
                .also { entry.update = it }
        }
        save()
        notifyListeners(update)
        showNotifications(update)
    }

    /** update's own notification if it failed, and the progress notification. */
    private fun showNotifications(update: DownloadUpdate) {
        val notifications = NotificationManagerCompat.from(context)
        // Each download has its own failed-notification id: download 5 uses 3005.
        val failedId = FAILED_NOTIFICATION + update.id
        // Any status other than FAILED removes the download's failed notification, for example
        // once a retry queues it again.
        if (update.status != FAILED) notifications.cancel(failedId)
        else notifications.notify(
            failedId, NotificationCompat.Builder(context, "download_failed")
                .setSmallIcon(android.R.drawable.stat_notify_error).setAutoCancel(true)
                .setContentTitle(context.getString(R.string.download_notification_failed, File(update.file).name))
                .setContentText(update.error)
                .addAction(0, context.getString(R.string.download_notification_retry), broadcast("download_action_retry", update.id))
                .build()
        )
        showProgress()
    }

    /** The progress notification, removed when nothing runs or waits. */
    private fun showProgress() {
        val notifications = NotificationManagerCompat.from(context)
        // Running means any status up to PAUSED, that is ADDED through PROCESSING plus PAUSED.
        val running = updates.filter { it.status <= PAUSED }
        if (running.isEmpty()) return notifications.cancel(PROGRESS_NOTIFICATION)
        // Unknown totals (-1) count as 0 in the sum.
        val total = running.sumOf { it.total.coerceAtLeast(0) }
        // Percent of the known sizes, so 250 of 1000 bytes gives 25; with no known size, the bar
        // becomes indeterminate.
        val percent = if (total > 0) running.sumOf { it.downloaded } * 100 / total else 0
        notifications.notify(
            PROGRESS_NOTIFICATION, NotificationCompat.Builder(context, "download_progress")
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setOnlyAlertOnce(true)
                .setContentTitle(context.getString(R.string.download_notification_running, running.size))
                .setProgress(100, percent.toInt(), total == 0L)
                .addAction(0, context.getString(R.string.download_notification_pause_all), broadcast("download_action_pause_all"))
                .addAction(0, context.getString(R.string.download_notification_stop_all), broadcast("download_action_stop_all"))
                .addAction(0, context.getString(R.string.download_notification_resume_all), broadcast("download_action_resume_all"))
                .build()
        )
    }

    /**
     * The request code is the download id, so each failed notification keeps its own Retry intent;
     * the three group actions share code 0 and differ by action.
     */
    private fun broadcast(action: String, id: Int = 0) = PendingIntent.getBroadcast(
        context, id, Intent(context, DownloadNotificationControlReceiver::class.java).setAction(action).putExtra("download_id", id),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Every listener receives the update with null extras.
     */
    private fun notifyListeners(update: DownloadUpdate) = listeners.forEach { it.onUpdate(update, null) }

    /**
     * Builds and writes the JSON under the lock, so two saves never interleave; the whole list is
     * rewritten each time.
     */
    private fun save() {
        val json = JSONArray()
        synchronized(entries) {
            entries.values.forEach {
                val u = it.update
                json.put(
                    JSONObject().put("id", u.id).put("url", u.url).put("file", u.file)
                        .put("status", u.status.name).put("downloaded", u.downloaded).put("total", u.total)
                )
            }
            stateFile.writeText(json.toString())
        }
    }

    private companion object {
        /**
         * The fixed id of the single progress notification.
         */
        const val PROGRESS_NOTIFICATION = 2001
        /**
         * The base for the failed-notification ids, offset by each download's id.
         */
        const val FAILED_NOTIFICATION = 3000
    }
}
