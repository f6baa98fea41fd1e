/*
 * Stops and closes the session, logging any close error, then clears session and job.
 */
package com.code.app.downloader.hls

import logging.ErrorLog
import util.StreamUtils

internal fun DownloadState.releaseSession() {
    stopSession()
    try {
        session?.let { StreamUtils.close(it) }
    } catch (e: Throwable) {
        ErrorLog.record()
    }
    session = null
    job = null
}
