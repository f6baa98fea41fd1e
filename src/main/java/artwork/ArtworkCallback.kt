/*
 * Called by MediaPlaybackEngine.deliverArtwork after it has stored the same bitmap.
 */
package artwork

import android.graphics.Bitmap

/** Gets the artwork loaded for the current item; null when there is none. */
fun interface ArtworkCallback {
    fun onArtwork(bitmap: Bitmap?)
}
