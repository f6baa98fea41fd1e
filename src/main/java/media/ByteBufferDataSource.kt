/*
 * Lets MediaExtractor or MediaMetadataRetriever read media held in memory.
 */
package media

import android.media.MediaDataSource
import java.nio.ByteBuffer

/** Media read from the bytes of [buffer] (from 0 to its limit). */
class ByteBufferDataSource(private val buffer: ByteBuffer) : MediaDataSource() {
    override fun readAt(position: Long, out: ByteArray, offset: Int, size: Int): Int {
        // Returning -1 tells the reader it has reached the end of the data.
        if (position >= buffer.limit()) return -1
        // Reading through a duplicate leaves the shared buffer's position untouched. For example,
        // with limit 100, position 90 and size 32, the read copies 10 bytes.
        val src = buffer.duplicate()
        src.position(position.toInt())
        val count = minOf(size, src.remaining())
        src.get(out, offset, count)
        return count
    }

    override fun getSize() = buffer.limit().toLong()

    override fun close() {}
}
