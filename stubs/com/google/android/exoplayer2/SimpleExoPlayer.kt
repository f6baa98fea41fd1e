package com.google.android.exoplayer2

import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource

/**
 * Stands in for ExoPlayer's SimpleExoPlayer: a player without renderers that keeps
 * the state it is given (play-when-ready, the media list, the current window and position).
 */
class SimpleExoPlayer {
    var playWhenReady = false
    var source: MediaSource? = null
        private set
    var repeatMode = REPEAT_MODE_OFF
    var currentWindowIndex = 0
        private set
    /**
     * Unlike ExoPlayer, where the position advances during playback, this stub changes it only in
     * seekTo.
     */
    var currentPosition = 0L
        private set
    var released = false
        private set

    /** The items in play order: the concatenated sources, or the one source. */
    val mediaItems: List<MediaSource>
        get() = (source as? ConcatenatingMediaSource)?.sources ?: listOfNotNull(source)

    val currentItem: MediaSource?
        get() = mediaItems.getOrNull(currentWindowIndex)

    fun prepare(source: MediaSource) {
        this.source = source
    }

    fun seekTo(windowIndex: Int, positionMs: Long) {
        currentWindowIndex = windowIndex
        currentPosition = positionMs
    }

    fun release() {
        playWhenReady = false
        released = true
    }

    companion object {
        const val REPEAT_MODE_OFF = 0
        const val REPEAT_MODE_ALL = 2
    }
}
