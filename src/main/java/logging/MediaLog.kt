/*
 * Static Timber logging for the HLS downloader and muxer, with fixed or given messages.
 */
package logging

import timber.log.Timber

/** Log of the HLS downloader and the muxer, over Timber. */
object MediaLog {
    @JvmStatic fun error() = Timber.e("hls error")
    @JvmStatic fun debug(msg: String?) = Timber.d(msg)
    @JvmStatic fun debug() = Timber.d("hls retry")
    @JvmStatic fun closeFailed() = Timber.w("close failed")
}
