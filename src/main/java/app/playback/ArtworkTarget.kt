/*
 * Bridges a Glide bitmap load to MediaPlaybackEngine.deliverArtwork, passing along the engine and
 * callback given at construction; both success and failure end in one delivery.
 */
package app.playback

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import artwork.ArtworkCallback
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class ArtworkTarget(
    width: Int,
    height: Int,
    private val player: MediaPlaybackEngine,
    private val callback: ArtworkCallback
) : CustomTarget<Bitmap>(width, height) {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        MediaPlaybackEngine.deliverArtwork(player, callback, resource)
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        // On failure it decodes the engine's artworkUri directly, so deliverArtwork is still
        // called.
        val bitmap = player.decodeArtwork(player.artworkUri)
        MediaPlaybackEngine.deliverArtwork(player, callback, bitmap)
    }

    override fun onLoadCleared(placeholder: Drawable?) = Unit
}
