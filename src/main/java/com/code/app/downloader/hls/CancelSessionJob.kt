/*
 * Coroutine helpers for the HLS downloader. checkScope ends the work at a checkpoint once the
 * scope is cancelled. cancelSession compares by identity, so a session replaced by a newer fetch
 * leaves the newer job running, and cancelAndJoin returns only after the job has finished.
 */
package com.code.app.downloader.hls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive

/** Throws a CancellationException once this scope is no longer active. */
internal fun CoroutineScope.checkScope() = ensureActive()

/** While [session] is still [owner]'s pending one, cancels the job it runs (fetch or download) and waits for it. */
internal suspend fun cancelSession(session: HlsPlaylistSession, owner: HlsDownloader) {
    if (owner.pendingJob === session) owner.downloadJob?.cancelAndJoin()
}
