package app.playback

import logging.AppLogging
import m4.T_2

class MediaSourceUpdateTask(
    private val player: MediaPlaybackEngine,
    private val playWhenReady: Boolean,
    private val mediaSource: T_2,
    private val windowIndex: Int
) : Runnable {
    override fun run() {
        // Failures are logged and not rethrown to the thread running this task.
        kotlin.runCatching {
            // With no exoPlayer, the source is still added and the seek still runs.
            player.exoPlayer?.i(playWhenReady)
            player.concatenatingMediaSource.H(mediaSource)
            // Unset position within the window
            player.seekToWindow(windowIndex, -9223372036854775807L, true)
        }.onFailure { AppLogging.error(it) }
    }
}
