/*
 * Holds one viewer page's views and its playback state. Callers set player, then call attachPlayer
 * to connect its ExoPlayer to the player view, and mediaListener tracks its state.
 */
package ui.media

import android.view.View
import app.playback.BaseStateHandler
import app.playback.MediaPlaybackEngine
import app.playback.PlayerState
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.github.chrisbanes.photoview.PhotoView

/**
 * One viewer page: its photo view and its player view. [bound] is true while a position shows it;
 * [player] plays its video, if any.
 */
class PageHolder(val view: View, val imageView: PhotoView, val videoView: StyledPlayerView) {
    var bound = false
    /**
     * position stays at -1 until the holder is bound to a page.
     */
    var position = -1
    var mediaContent: MediaContent? = null
    var player: MediaPlaybackEngine? = null

    /** Keeps the screen on while the page's video plays. */
    val mediaListener = object : BaseStateHandler() {
        override val shouldRetainService = false

        override fun handleStateChange(state: PlayerState) {
            // Any state other than PLAYING lets the screen turn off again.
            videoView.keepScreenOn = state == PlayerState.PLAYING
        }
    }

    fun attachPlayer() {
        // A null player disconnects the view from any player it had.
        videoView.player = player?.exoPlayer
    }
}
