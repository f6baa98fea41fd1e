package logging

import timber.log.Timber

/** Log of the HLS downloader and the muxer, over Timber. */
object Logger2 {
    @JvmStatic fun error() = Timber.e("hls error")
    @JvmStatic fun debug(msg: String?) = Timber.d(msg)
    @JvmStatic fun debug() = Timber.d("hls retry")
    @JvmStatic fun c() = Timber.w("close failed")
}
