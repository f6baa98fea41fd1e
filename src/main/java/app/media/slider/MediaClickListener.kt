/*
 * Built once per page with the position, item and view captured at bind time. The holder's
 * listener is read on each click, so a listener set later still hears it, and with no listener the
 * click does nothing. The captured view is passed on, not the clicked one.
 */
package app.media.slider

import android.view.View
import app.media.model.MediaSliderItem

/** Hands a click on an image page (kind 0) or a video page (kind 1) to the holder's listener. */
class MediaClickListener(
    private val holder: MediaViewHolder,
    private val position: Int,
    private val item: MediaSliderItem,
    private val view: View,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val listener = holder.listener ?: return
        if (kind == 0) listener.onImageClick(position, item, view) else listener.onVideoClick(position, item, view)
    }
}
