package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.SimpleExoPlayer

/**
 * Stands in for ExoPlayer's StyledPlayerView: a frame that keeps its player and resize mode. It
 * draws no video and no controls, so the controller settings change nothing.
 */
open class StyledPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    /**
     * Unlike ExoPlayer's view, setting a player here attaches no video surface or listeners.
     */
    var player: SimpleExoPlayer? = null
    var resizeMode = RESIZE_MODE_FIT

    fun setControllerAutoShow(autoShow: Boolean) = Unit

    fun setControllerShowTimeoutMs(timeoutMs: Int) = Unit

    fun setUseArtwork(useArtwork: Boolean) = Unit

    fun setShowBuffering(mode: Int) = Unit

    companion object {
        const val RESIZE_MODE_FIT = 0
        const val RESIZE_MODE_ZOOM = 4
        const val SHOW_BUFFERING_WHEN_PLAYING = 1
    }
}
