/*
 * Holds one slider page's views and whether it is selected. A caller sets selected and then calls
 * update so the banner player starts or stops to match. release cancels the image's Glide request
 * and frees the banner player when the page goes away.
 */
package app.media.slider

import android.view.View
import android.widget.ImageView
import app.media.listener.MediaSliderListener
import com.bumptech.glide.Glide
import com.code.app.easybanner.view.BannerPlayerView

/** One slider page of [kind] IMAGE_LAYOUT or VIDEO_LAYOUT; [selected] while it is the primary one. */
class MediaViewHolder(var view: View?, val kind: Int) {
    var imageView: ImageView? = null
    var bannerView: BannerPlayerView? = null
    var listener: MediaSliderListener? = null
    var selected = false

    /** A video plays only while its page is selected. */
    fun update() {
        bannerView?.play(selected)
    }

    fun release() {
        imageView?.let { Glide.with(it.context.applicationContext).clear(it) }
        bannerView?.release()
    }
}
