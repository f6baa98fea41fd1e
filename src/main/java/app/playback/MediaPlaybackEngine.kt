/*
 * Wraps one SimpleExoPlayer around a ConcatenatingMediaSource that holds the playlist, and turns
 * the player's condition into a PlayerState for the registered handlers. Every player call goes
 * through the nullable exoPlayer, so nothing plays until initialize has run. setMediaItems
 * rebuilds the source and moves to the first item; start and a reporting seek send the new state.
 * release drops the player, reports RELEASED and then forgets all listeners. The artwork field is
 * set only through deliverArtwork, while decodeArtwork reads a picture straight from the media.
 */
package app.playback

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.playlist.ArtworkCallback
import artwork.ArtworkCallback as ArtworkListener
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import java.util.concurrent.CopyOnWriteArrayList
import logging.AppLogging

/**
 * The app's player: one [SimpleExoPlayer] playing a [ConcatenatingMediaSource], reporting [PlayerState]s to
 * its listeners. [contentType] is 1 for audio and 2 for video; the flags tell whether it takes the
 * audio focus and whether it renders video.
 */
class MediaPlaybackEngine(
    private val context: Context,
    val contentType: Int,
    val handleAudioFocus: Boolean,
    val rendersVideo: Boolean
) {
    var exoPlayer: SimpleExoPlayer? = null
        private set
    val concatenatingMediaSource = ConcatenatingMediaSource()
    /** The last state sent to the listeners; null before the first. */
    var state: PlayerState? = null
        private set

    /** The last artwork delivered for the current item. */
    var artwork: Bitmap? = null
        private set
    /**
     * A copy-on-write list, so updateState iterates over a snapshot and a handler may add or
     * remove itself during a callback without breaking the loop.
     */
    private val listeners = CopyOnWriteArrayList<BaseStateHandler>()

    /** The current item's uri, where its artwork is decoded from when loading it fails. */
    val artworkUri: Uri?
        get() = concatenatingMediaSource.sources.getOrNull(exoPlayer?.currentWindowIndex ?: 0)?.uri

    fun initialize() {
        // Only the first call builds and prepares a player; later calls keep that player. A call
        // after release builds a fresh player over the same source, which keeps its items.
        if (exoPlayer == null) exoPlayer = SimpleExoPlayer().also { it.prepare(concatenatingMediaSource) }
    }

    fun setMediaItems(items: List<ArtworkCallback>) {
        // Clearing first makes this a replace rather than an append. Each source is built from an
        // item's uri together with the item itself.
        concatenatingMediaSource.clear()
        items.forEach { concatenatingMediaSource.addMediaSource(MediaSource(it.uri, it)) }
        // Moves to the start of the first item without reporting, so listeners hear of the new
        // list at the next start or reporting seek.
        seekToWindow(0, 0, false)
    }

    fun repeatAll() {
        // Does nothing before initialize or after release, since exoPlayer is null then.
        exoPlayer?.repeatMode = SimpleExoPlayer.REPEAT_MODE_ALL
    }

    fun start() {
        exoPlayer?.playWhenReady = true
        updateState()
    }

    /** Seeks to [positionMs] in window [index] (its start when unset); [report] sends the new state. */
    fun seekToWindow(index: Int, positionMs: Long, report: Boolean) {
        // TIME_UNSET means the start of the window; for example, seekToWindow(2, TIME_UNSET, true)
        // seeks to 0 ms of item 2 and then reports.
        exoPlayer?.seekTo(index, if (positionMs == TIME_UNSET) 0 else positionMs)
        if (report) updateState()
    }

    fun addListener(listener: BaseStateHandler) {
        // addIfAbsent keeps a handler from being registered twice, so it is never told of one
        // change twice.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: BaseStateHandler) {
        listeners.remove(listener)
    }

    fun release() {
        exoPlayer?.release()
        // The order matters. exoPlayer is nulled before updateState so the state works out as
        // RELEASED, and listeners are cleared only afterwards so they still hear of it.
        exoPlayer = null
        updateState()
        listeners.clear()
    }

    /** The picture embedded in the media at [uri], else its first frame; null when it has none. */
    fun decodeArtwork(uri: Uri?): Bitmap? = uri?.let {
        // Uses a fresh retriever on each call and releases it in also, whether reading succeeded
        // or failed. A failure is logged and gives null.
        val retriever = MediaMetadataRetriever()
        runCatching {
            retriever.setDataSource(context, it)
            // The embedded picture wins; frameAtTime is used only when there is no embedded
            // picture or decodeByteArray can't decode it and returns null.
            retriever.embeddedPicture?.let { b -> BitmapFactory.decodeByteArray(b, 0, b.size) }
                ?: retriever.frameAtTime
        }.also { retriever.release() }.onFailure { e -> AppLogging.w(e) }.getOrNull()
    }

    private fun updateState() {
        val player = exoPlayer
        // The checks run in order and the first match wins. For example, after release with three
        // items queued the result is RELEASED, not IDLE, and a player on an item whose uri is
        // Uri.EMPTY reports ERROR whatever playWhenReady is.
        val next = when {
            player == null -> PlayerState.RELEASED
            concatenatingMediaSource.size == 0 -> PlayerState.IDLE
            player.currentItem == null -> PlayerState.ENDED
            player.currentItem?.uri == Uri.EMPTY -> PlayerState.ERROR
            player.playWhenReady -> PlayerState.PLAYING
            else -> PlayerState.PAUSED
        }
        // Repeated states are dropped, so calling start on an engine that is already playing tells
        // no one.
        if (next == state) return
        state = next
        listeners.forEach { it.handleStateChange(next) }
    }

    companion object {
        const val TIME_UNSET = -9223372036854775807L

        /** Keeps [bitmap] as the engine's artwork and hands it to [callback]. */
        @JvmStatic
        fun deliverArtwork(player: MediaPlaybackEngine, callback: ArtworkListener, bitmap: Bitmap?) {
            // The field is set before the callback runs, so the callback can read artwork and get
            // this same bitmap.
            player.artwork = bitmap
            callback.onArtwork(bitmap)
        }
    }
}
