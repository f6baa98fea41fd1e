/*
 * Callbacks through which an HLS download reports cancellation and errors by id.
 */
package com.code.app.downloader.hls

/** Hears what becomes of an HLS download. */
interface HlsListener {
    fun onCancelRequested(id: Int)
    fun onCancelled(id: Int)
    fun onError(error: Throwable, id: Int)
}
