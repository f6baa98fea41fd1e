/*
 * Fetches the segment at segmentIndex unshifted, passing the byte range's length, then offset, to
 * downloadSegmentAt.
 */
package com.code.app.downloader.hls

import media.ByteRange
import java.io.File
import java.net.URL

internal suspend fun DownloadState.downloadSegmentAtIndex(
    baseUrl: URL,
    segmentIndex: Int,
    tempDir: File,
    range: ByteRange
): Pair<Long, File> {
    return downloadSegmentAt(baseUrl, segmentIndex, tempDir, range.length, range.offset)
}
