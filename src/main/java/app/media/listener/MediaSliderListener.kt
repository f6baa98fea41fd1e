/*
 * MediaClickListener calls onImageClick for kind 0 pages and onVideoClick for any other kind,
 * passing the position, item and view.
 */
package app.media.listener

import android.view.View
import app.media.model.MediaSliderItem

/** Told when a slider page is clicked. */
interface MediaSliderListener {
    fun onImageClick(position: Int, item: MediaSliderItem, view: View)

    fun onVideoClick(position: Int, item: MediaSliderItem, view: View)
}
