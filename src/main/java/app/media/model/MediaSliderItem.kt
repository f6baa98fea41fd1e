package app.media.model

/**
 * One slider page: an image or video at [url]. [kind] 1 crops to fill, any other fits; [radius]
 * rounds an image's corners. A null [type] is one the app doesn't know.
 */
data class MediaSliderItem(val type: MediaType?, val url: String, val radius: Int? = null, val kind: Int = 0)
