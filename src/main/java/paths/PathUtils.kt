/*
 * Reads file extensions from path strings.
 */
package paths

/** Parts of file paths. */
object PathUtils {
    /** The lower-case extension of the path's last segment, with its dot when [withDot]; null without one. */
    @JvmStatic
    fun extensionOf(path: String, withDot: Boolean): String? {
        val name = path.substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        if (dot < 0) return null
        // For example, "a.b/Movie.MP4" gives "mp4", or ".mp4" with the dot. "a.b/file" gives null,
        // because only the last segment is checked.
        return name.substring(if (withDot) dot else dot + 1).lowercase()
    }
}
