package com.google.android.exoplayer2

import m4.ConcatenatingMediaSource
import m4.T_2

/**
 * Stands in for ExoPlayer's SimpleExoPlayer (R8 name w0): a player without renderers that keeps
 * the state it is given (play-when-ready, the media list, the current window and position).
 */
class w0_2 {
    var playWhenReady = false
        private set
    var source: T_2? = null
        private set
    var repeatMode = REPEAT_MODE_OFF
    var currentWindowIndex = 0
        private set
    var currentPosition = 0L
        private set
    var released = false
        private set

    /** The items in play order: the concatenated sources, or the one source. */
    val mediaItems: List<T_2>
        get() = (source as? ConcatenatingMediaSource)?.sources ?: listOfNotNull(source)

    val currentItem: T_2?
        get() = mediaItems.getOrNull(currentWindowIndex)

    /** setPlayWhenReady. */
    fun i(playWhenReady: Boolean) {
        this.playWhenReady = playWhenReady
    }

    fun prepare(source: T_2) {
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
