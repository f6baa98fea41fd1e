package com.code.app.downloader.hls

import com.code.app.downloader.manager.DownloadClientFactory
import com.code.app.downloader.model.DownloadStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import logging.ErrorLog
import okio.buffer
import okio.sink
import okio.source
import util.StreamUtils
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.math.BigInteger
import java.net.URL
import java.security.MessageDigest

// ── Downloads a segment with a 2‑second delay between retries ───────────────
internal suspend fun DownloadState.downloadSegment(
    scope: CoroutineScope,
    lengthBytes: Int,
    offsetBytes: Int,
    tempDir: File,
    index: Int,
    url: URL
): Pair<Long, File> {
    // Inclusive end: offset 100 and length 50 give "100-149". A zero or negative length leaves the
    // range empty, and the whole segment is fetched with no Range header.
    val range = if (lengthBytes > 0) "$offsetBytes-${offsetBytes + lengthBytes - 1}" else ""
    val rangePart = if (range.isNotEmpty()) "${range}_" else ""
    // The nanoTime prefix keeps files apart when the same index and range are fetched again.
    val uniqueId = System.nanoTime()
    var saveFile = File(tempDir, "seg_${uniqueId}_${index}_$rangePart${File(url.file).name}")

    // Over-long paths get a shorter name built from a hash of the segment's base name
    if (saveFile.absolutePath.length >= 255) {
        val segmentFile = File(url.file)
        val ext = segmentFile.extension
        val baseName = segmentFile.nameWithoutExtension
        val hash = MessageDigest.getInstance("MD5")
            .digest(baseName.toByteArray())
            .let { BigInteger(1, it).toString(16).padStart(32, '0') }
        // The MD5 of the base name, as 32 zero-padded hex characters, replaces the long name.
        saveFile = File(tempDir, "seg_${index}_${rangePart}${hash}.$ext")
    }

    // Failed attempts are retried up to three times unless the download was cancelled
    var attempt = 0
    while (true) {
        scope.checkScope()
        var stream: InputStream? = null
        try {
            val client = DownloadClientFactory.create(context)
            stream = client.openStream(url.toString(), if (range.isNotEmpty()) mapOf("Range" to "bytes=$range") else null)
            // Tracked while open; removed and closed in finally on every outcome.
            openStreams.add(stream)

            scope.checkScope()
            // Returns the byte count copied, which mergeSegments later sums.
            val written = stream.source().buffer().use { source ->
                scope.checkScope()
                FileOutputStream(saveFile).sink().buffer().use { sink ->
                    val w = sink.writeAll(source)
                    sink.flush()
                    w
                }
            }
            return written to saveFile
        } catch (e: Exception) {
            // The first try plus three retries gives four attempts. Cancellation rethrows at once.
            if (status == DownloadStatus.CANCELLED || attempt >= 3) {
                ErrorLog.record()
                throw e
            }
            attempt++
            delay(2000L)
        } finally {
            openStreams.remove(stream)
            runCatching { StreamUtils.close(stream) }
        }
    }
}
