package ui.media

/** One page of the viewer: an image or a video at [url]. */
data class MediaContent(val url: String, val type: MediaType, val name: String, val description: String?)
