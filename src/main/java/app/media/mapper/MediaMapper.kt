/*
 * Maps each media type to the layout its slider page uses; the default map covers both IMAGE and
 * VIDEO.
 */
package app.media.mapper

import app.media.model.MediaType
import app.media.slider.MediaSliderAdapter

/** Which page layout each media type gets in the slider. */
class MediaMapper(
    val entries: Map<MediaType, Entry> = mapOf(
        MediaType.IMAGE to Entry(MediaSliderAdapter.IMAGE_LAYOUT),
        MediaType.VIDEO to Entry(MediaSliderAdapter.VIDEO_LAYOUT)
    )
) {
    class Entry(val layout: Int)
}
