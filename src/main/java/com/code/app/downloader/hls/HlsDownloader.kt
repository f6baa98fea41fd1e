/*
 * Drives one HLS download in two steps. fetch starts a playlist session and remembers the entry it
 * reports. download then runs on the IO dispatcher, either fetching the video playlist alone or
 * fetching video and audio side by side and muxing them. setStatus pushes one status to this
 * downloader and to both DownloadStates, so a CANCELLED status set from outside reaches the
 * running work and suppresses later callbacks. The state sessions, the temp dir and the part files
 * are cleaned up on every outcome.
 */
package com.code.app.downloader.hls

import android.content.Context
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.FileInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import media.muxer.VideoAudioMuxer
import java.io.File
import java.net.URL

/**
 * Downloads an HLS stream for download [downloadId]: [fetch] reads its playlist, [download] merges the
 * chosen media playlist's segments into one file and muxes in the variant's audio stream when it has one.
 */
class HlsDownloader(
    val context: Context,
    val scope: CoroutineScope,
    val downloadId: Int,
    val chunkSize: Long = 0L,
) {
    var listener: HlsListener? = null
    var downloadJob: Job? = null
    internal var pendingJob: HlsPlaylistSession? = null
    var audioState: DownloadState? = null
    var videoState: DownloadState? = null

    /**
     * Volatile because setStatus may run on a different thread from the callbacks and the download
     * coroutine that read status.
     */
    @Volatile
    private var current = DownloadStatus.QUEUED

    /** The status last set with [setStatus]: COMPLETED or FAILED once [download] ends. */
    val status get() = current

    /** The entry [fetch] reported, whose audio stream [download] fetches too. */
    private var chosen: FileInfo? = null

    fun setStatus(status: DownloadStatus) {
        current = status
        videoState?.status = status
        audioState?.status = status
    }

    /** Reads the playlist at [url] and reports it to [callback]; with [saveResult] the chosen variant is downloaded into [outFile]. */
    fun fetch(url: String, outFile: String, saveResult: Boolean, callback: (FileInfo?, Throwable?) -> Unit) {
        setStatus(DownloadStatus.CONNECTING)
        // Results that arrive after a cancel are dropped, so neither chosen nor the caller's
        // callback changes once the download is cancelled.
        val session = HlsPlaylistSession(this, outFile, URL(url), saveResult) { info, error ->
            if (status != DownloadStatus.CANCELLED) {
                chosen = info
                // An error marks the download FAILED before the caller is told; a success leaves
                // the status for the caller to move on.
                if (error != null) setStatus(DownloadStatus.FAILED)
                callback(info, error)
            }
        }
        // Set before startJob, so cancelSession matches this session as the pending one from the
        // moment it starts.
        pendingJob = session
        session.startJob()
    }

    /** Downloads the media playlist at [url] into [outFile]; failures go to [listener]. */
    fun download(outFile: String, url: String, fileName: String) {
        // A download cancelled before it starts does nothing and reports nothing.
        if (status == DownloadStatus.CANCELLED) return
        // The audio url is used only when url is the one fetch reported; for any other url the
        // video is downloaded alone.
        val audioUrl = chosen?.takeIf { it.url == url }?.audioUrl
        // One temp dir per download id and file name, shared by the audio and video states and
        // deleted on every outcome.
        val tempDir = File(context.cacheDir, "hls_${downloadId}_$fileName")
        val video = DownloadState(context).also { videoState = it }
        val audio = audioUrl?.let { DownloadState(context).also { audioState = it } }
        setStatus(DownloadStatus.DOWNLOADING)
        downloadJob = scope.launch(Dispatchers.IO) {
            val error = try {
                // Without audio the video is written straight to outFile, with no muxing step.
                if (audio == null) {
                    video.download(URL(url), File(outFile), tempDir)
                } else {
                    // coroutineScope waits for the audio child too, and a failure in either stream
                    // cancels the other and is rethrown here.
                    coroutineScope {
                        // Each stream goes to its own part file, outFile with .a or .v appended,
                        // and the muxer reads both.
                        launch { audio.download(URL(audioUrl), File("$outFile.a"), tempDir) }
                        video.download(URL(url), File("$outFile.v"), tempDir)
                    }
                    // PROCESSING is set only after both streams have finished, just before the
                    // muxer combines the parts into outFile.
                    setStatus(DownloadStatus.PROCESSING)
                    VideoAudioMuxer().mux("$outFile.v", "$outFile.a", outFile)
                }
                null
            } catch (e: Throwable) {
                // Catching Throwable turns any failure, cancellation included, into a value, so
                // cleanup and the choice of status below happen in one place.
                e
            } finally {
                video.releaseSession()
                audio?.releaseSession()
                tempDir.deleteRecursively()
                // Deleting a part file that was never written, as in the video-only case, just
                // returns false.
                File("$outFile.v").delete()
                File("$outFile.a").delete()
            }
            // The status is set once the temp files are gone; a cancelled download reports nothing.
            when {
                // A CancellationException counts as a cancel even when status was never set to
                // CANCELLED, so the status then stays at its last value.
                status == DownloadStatus.CANCELLED || error is CancellationException -> Unit
                // For example, a muxer error leaves the download FAILED and calls onError with
                // downloadId, while a success ends at COMPLETED.
                error != null -> {
                    setStatus(DownloadStatus.FAILED)
                    listener?.onError(error, downloadId)
                }
                else -> setStatus(DownloadStatus.COMPLETED)
            }
        }
    }
}
