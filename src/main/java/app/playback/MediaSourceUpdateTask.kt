/*
 * A Runnable that appends one MediaSource to the engine's concatenating source and seeks to a
 * window, logging any failure instead of throwing it.
 */
package app.playback

import com.google.android.exoplayer2.source.MediaSource
import logging.AppLogging

class MediaSourceUpdateTask(
    private val player: MediaPlaybackEngine,
    private val playWhenReady: Boolean,
    private val mediaSource: MediaSource,
    private val windowIndex: Int
) : Runnable {
    override fun run() {
        kotlin.runCatching {
            // A null exoPlayer skips only this assignment; the append and the seek still run.
            player.exoPlayer?.playWhenReady = playWhenReady
            player.concatenatingMediaSource.addMediaSource(mediaSource)
            // Unset position within the window
            player.seekToWindow(windowIndex, MediaPlaybackEngine.TIME_UNSET, true)
        }.onFailure { AppLogging.error(it) }
    }
}
