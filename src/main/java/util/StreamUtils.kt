/*
 * Wraps Kotlin's safe call so Java callers can close a nullable resource in one static call.
 */
package util

import java.io.Closeable

object StreamUtils {
    /** Closes [closeable] if there is one; a failure reaches the caller. */
    @JvmStatic
    fun close(closeable: Closeable?) {
        closeable?.close()
    }
}
