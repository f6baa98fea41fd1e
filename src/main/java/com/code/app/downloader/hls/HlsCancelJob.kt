/*
 * Cancels an HLS download in a fixed order: mark it cancelled and notify the listener, release the
 * pending session and both media states, then cancel and await the download job, report
 * cancellation and clear all four references.
 */
package com.code.app.downloader.hls

import com.code.app.downloader.model.DownloadStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.MediaLog

suspend fun HlsDownloader.cancelJob() {
    setStatus(DownloadStatus.CANCELLED)
    listener?.onCancelRequested(downloadId)
    try {
        pendingJob?.let { session ->
            session.owner.scope.launch { cancelSession(session, session.owner) }
        }
        audioState?.let { state ->
            withContext(Dispatchers.IO) { state.releaseSession() }
        }
        videoState?.let { state ->
            withContext(Dispatchers.IO) { state.releaseSession() }
        }
    } catch (e: Throwable) {
        MediaLog.error()
    }
    try {
        downloadJob?.let { job ->
            job.cancel()
            // Joining makes onCancelled fire only after the job has stopped, and any failure is
            // logged rather than thrown.
            job.join()
        }
    } catch (e: Throwable) {
        MediaLog.error()
    }
    listener?.onCancelled(downloadId)
    downloadJob = null
    pendingJob = null
    videoState = null
    audioState = null
}
