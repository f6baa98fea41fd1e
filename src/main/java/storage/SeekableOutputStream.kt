/*
 * Adapts a FileChannel to OutputStream so that writes can jump to any offset.
 */
package storage

import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/** An OutputStream over a file's channel (a RandomAccessFile's or FileOutputStream's) that writes at [position]. */
class SeekableOutputStream(private val channel: FileChannel) : OutputStream() {
    /**
     * Reading or setting position goes straight to the channel, and the next write starts there.
     */
    var position: Long
        get() = channel.position()
        set(value) {
            channel.position(value)
        }

    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    override fun write(b: ByteArray, off: Int, len: Int) {
        val buffer = ByteBuffer.wrap(b, off, len)
        // A single channel write may take fewer bytes than given, so this loops until the buffer
        // is empty.
        while (buffer.hasRemaining()) channel.write(buffer)
    }

    override fun close() = channel.close()
}
