/*
 * Normalizes path strings lexically through java.io.File, without touching the disk.
 */
package pathutil

import java.io.File

object PathUtils {
    /** The path without "." and ".." parts or doubled separators. */
    @JvmStatic
    fun normalize(path: String): String = File(path).normalize().path
}
