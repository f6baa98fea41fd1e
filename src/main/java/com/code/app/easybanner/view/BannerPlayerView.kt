/*
 * A player view that owns its MediaPlaybackEngine: setVideo replaces the engine and hands its
 * player to the view, play starts or pauses it, and release frees both. Call setVideo before play,
 * which does nothing without an engine.
 */
package com.code.app.easybanner.view

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import app.playback.MediaPlaybackEngine
import app.playlist.ArtworkCallback
import com.google.android.exoplayer2.ui.StyledPlayerView

/** A slider's video page: plays one URL in a loop, while it is selected. */
class BannerPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    StyledPlayerView(context, attrs) {
    var engine: MediaPlaybackEngine? = null
        private set

    /** Scale type 1 crops the video to fill; any other fits it. */
    fun setScaleType(type: Int) {
        resizeMode = if (type == 1) RESIZE_MODE_ZOOM else RESIZE_MODE_FIT
    }

    fun setVideo(url: String) {
        // The earlier engine is released first, so only one player is ever attached to the view.
        release()
        val created = MediaPlaybackEngine(context.applicationContext, 2, false, true)
        engine = created
        created.initialize()
        // A one-item list whose id is the URL's hash code, played again and again by repeatAll.
        created.setMediaItems(listOf(ArtworkCallback(url.hashCode(), url, Uri.parse(url), null)))
        created.repeatAll()
        player = created.exoPlayer
    }

    fun play(playing: Boolean) {
        val created = engine ?: return
        // Pausing only clears playWhenReady, so the position and loaded media stay for the next
        // start.
        if (playing) created.start() else created.exoPlayer?.playWhenReady = false
    }

    fun release() {
        engine?.release()
        engine = null
        // The view is detached from the released player, so it never shows an engine that has been
        // freed.
        player = null
    }
}
