/*
 * Downloads one HLS media playlist into a single file. download records its own Job, reads the
 * playlist into an ordered list of segment URIs with their byte ranges, and walks that list three
 * segments at a time. Each group is fetched concurrently and merged into the output at the running
 * byte count, so the file grows in playlist order. stopSession cancels the job and closes any
 * segment stream still open, which also ends reads blocked on the network. status is volatile so a
 * status set by the owner's setStatus is seen by the download threads.
 */
package com.code.app.downloader.hls

import android.content.Context
import com.code.app.downloader.manager.DownloadClientFactory
import com.code.app.downloader.model.DownloadStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import media.ByteRange
import storage.SeekableOutputStream
import util.StreamUtils
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.util.Collections

/** One media playlist being downloaded: its segments, its open streams and the output [session]. */
class DownloadState(val context: Context) {
    @Volatile
    var status = DownloadStatus.DOWNLOADING
    /**
     * A synchronized set, so it can be changed from the download's coroutines while stopSession
     * copies it.
     */
    val openStreams: MutableSet<InputStream?> = Collections.synchronizedSet(HashSet())
    val fileManager = FileManager
    var session: Closeable? = null
    var job: Job? = null
    /**
     * Filled by readPlaylist in playlist order, each URI paired with the byte range that preceded
     * it.
     */
    private val segments = ArrayList<Pair<String, ByteRange>>()

    /** Deletes segment files once they are merged. */
    object FileManager {
        fun delete(context: Context, file: File) = file.delete()
    }

    /** Cancels [job] and closes the open segment streams, so blocked reads end. */
    fun stopSession() {
        job?.cancel()
        // The set is copied under its lock and the streams are closed outside it, so a stream
        // removed meanwhile can't break the loop. runCatching keeps one failing close from
        // skipping the rest.
        synchronized(openStreams) { openStreams.toList() }.forEach { runCatching { StreamUtils.close(it) } }
    }

    /** Fetches segment [index] of the playlist: [length] bytes from [offset], or all of it when [length] is 0. */
    internal suspend fun downloadSegmentAt(
        baseUrl: URL, index: Int, tempDir: File, length: Int, offset: Int
    ): Pair<Long, File> = coroutineScope {
        // The segment URI is resolved against baseUrl, so relative entries work; segments must
        // already be filled by readPlaylist.
        downloadSegment(this, length, offset, tempDir, index, URL(baseUrl, segments[index].first))
    }

    /** Reads the media playlist at [url], fetches its segments three at a time and merges them in order into [outFile]. */
    internal suspend fun download(url: URL, outFile: File, tempDir: File): Long = coroutineScope {
        // The Job is saved so stopSession can cancel this very download.
        job = coroutineContext[Job]
        readPlaylist(url)
        tempDir.mkdirs()
        var written = 0L
        // The stream is published as session before use, so it can be closed from outside. use
        // closes it however the loop ends.
        SeekableOutputStream(FileOutputStream(outFile).channel).also { session = it }.use { out ->
            for (i in segments.indices step 3) {
                // The lambdas read segments[i + 1] and segments[i + 2] only when they run, and
                // take drops the lambdas past the end before async starts them, so no index goes
                // out of range.
                val parts = listOf<suspend () -> Pair<Long, File>>(
                    { downloadSegmentAtIndex(url, i, tempDir, segments[i].second) },
                    { downloadNextSegment(url, i, tempDir, segments[i + 1].second) },
                    { downloadSecondNextSegment(url, i, tempDir, segments[i + 2].second) },
                ).take(segments.size - i).map { async { it() } }
                // awaitAll returns results in list order, not finish order, so the group is merged
                // in playlist order at offset written. If any fetch fails, awaitAll throws and the
                // scope cancels the others.
                written += mergeSegments(this, out, written, parts.awaitAll())
            }
        }
        written
    }

    /** Keeps each segment URI with its EXT-X-BYTERANGE; a range without "@offset" follows the previous one. */
    private fun readPlaylist(url: URL) {
        // Cleared so a second call doesn't append to the first playlist's segments.
        segments.clear()
        var range = ByteRange(0, 0)
        // next is where the previous range ended, which is the offset used by a tag that gives
        // none.
        var next = 0
        // Lines are trimmed first, so indented tags and URIs still match, and blank lines are
        // skipped.
        DownloadClientFactory.create(context).open(url.toString(), null).bufferedReader().useLines { lines ->
            for (line in lines.map { it.trim() }) when {
                line.startsWith("#EXT-X-BYTERANGE:") -> {
                    // For example, #EXT-X-BYTERANGE:1000@500 gives length 1000 at offset 500 and
                    // next 1500; a following #EXT-X-BYTERANGE:200 then starts at 1500 and sets
                    // next to 1700. A malformed number throws from toInt and ends the download.
                    val parts = line.substringAfter(':').split('@')
                    range = ByteRange(parts[0].toInt(), parts.getOrNull(1)?.toInt() ?: next)
                    next = range.offset + range.length
                }
                line.isNotEmpty() && !line.startsWith("#") -> {
                    // Any line that is not a comment is a segment URI. It takes the pending range,
                    // which then resets, so a range tag applies only to the URI right after it.
                    segments.add(line to range)
                    range = ByteRange(0, 0)
                }
            }
        }
    }
}
