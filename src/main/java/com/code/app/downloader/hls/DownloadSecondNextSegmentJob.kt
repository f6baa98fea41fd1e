/*
 * Fetches the segment two past segmentIndex, passing the byte range's length, then offset, to
 * downloadSegmentAt.
 */
package com.code.app.downloader.hls

import media.ByteRange
import java.io.File
import java.net.URL

internal suspend fun DownloadState.downloadSecondNextSegment(
    baseUrl: URL,
    segmentIndex: Int,
    tempDir: File,
    range: ByteRange
): Pair<Long, File> {
    return downloadSegmentAt(baseUrl, segmentIndex + 2, tempDir, range.length, range.offset)
}
