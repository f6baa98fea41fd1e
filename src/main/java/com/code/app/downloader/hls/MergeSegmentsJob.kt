/*
 * Appends each segment file in list order to the output stream from filePos, then deletes the
 * files and returns their recorded sizes summed.
 */
package com.code.app.downloader.hls

import kotlinx.coroutines.CoroutineScope
import okio.buffer
import okio.sink
import okio.source
import storage.SeekableOutputStream
import java.io.File

// ── Merges downloaded segment files into the output stream ──────────────────
internal suspend fun DownloadState.mergeSegments(
    scope: CoroutineScope,
    outStream: SeekableOutputStream,
    filePos: Long,
    segmentFiles: List<Pair<Long, File?>?>
): Long {
    scope.checkScope()
    outStream.position = filePos
    var totalWritten = 0L
    scope.checkScope()
    val bufferedOut = outStream.sink().buffer()
    scope.checkScope()

    segmentFiles.forEach { pair ->
        scope.checkScope()
        pair?.second?.let { file ->
            file.inputStream().source().buffer().use { source ->
                scope.checkScope()
                bufferedOut.writeAll(source)
                bufferedOut.flush()
            }
        }
        // A null entry adds zero, while an entry whose file is null still adds its recorded size.
        totalWritten += pair?.first ?: 0L
    }

    scope.checkScope()
    bufferedOut.flush()
    // Deletion runs only after every file is copied and flushed.
    segmentFiles.forEach { it?.second?.let { f -> fileManager.delete(context, f) } }
    return totalWritten
}
