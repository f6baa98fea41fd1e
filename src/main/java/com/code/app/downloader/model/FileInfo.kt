/*
 * Describes a probed download target. size falls back to bandwidth when no byte size is known, key
 * groups variants by resolution, and the mutable fields are filled later by the screens.
 */
package com.code.app.downloader.model

/**
 * What a fetch found at url: the file's name and byte size or, for an HLS variant, its dimensions,
 * bandwidth and audio stream. The download screen fills fetched, errorMessage and errorHint.
 */
class FileInfo(
    val url: String,
    val fileName: String,
    size: Long = 0L,
    var error: Throwable? = null,
    val dimensions: Dimensions? = null,
    val resolution: String = "",
    val bandwidth: Long = 0L,
    val audioUrl: String? = null
) {
    /** The byte size, or the bandwidth where no byte size is known. */
    val size: Long = if (size > 0L) size else bandwidth

    /** Variants of one resolution share a key; without a resolution the URL is the key. */
    val key: String get() = resolution.ifEmpty { url }

    /**
     * Set by the code that fills in subFiles when a playlist has several variants.
     */
    var hasVariants = false
    var subFiles: List<FileInfo>? = null
    /**
     * Screen state, separate from the values given to the constructor.
     */
    var fetched = false
    var errorMessage: String? = null
    var errorHint: String? = null
    var path: String? = null
}

/** A video's size in pixels. */
data class Dimensions(val width: Int, val height: Int) {
    companion object {
        /** "1280x720" gives 1280 by 720; anything else gives null. */
        @JvmStatic
        fun parse(text: String?): Dimensions? {
            val parts = text?.split('x', 'X') ?: return null
            // Each part is trimmed, so "1280 x 720" also parses.
            val w = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return null
            val h = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: return null
            // Extra parts reject the text, so "1x2x3" gives null even though its first two numbers
            // parse.
            return if (parts.size == 2) Dimensions(w, h) else null
        }
    }
}
