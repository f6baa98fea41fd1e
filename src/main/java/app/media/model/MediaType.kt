/*
 * A value added here has no MediaMapper entry unless one is added there as well.
 */
package app.media.model

/** The kind of a media item; the slider and the viewer both read it. */
enum class MediaType {
    IMAGE,
    VIDEO
}
