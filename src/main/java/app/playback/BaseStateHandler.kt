/*
 * MediaPlaybackEngine calls handleStateChange only when the new state differs from the last one it
 * sent.
 */
package app.playback

/** Listens to a [MediaPlaybackEngine]'s state changes. */
abstract class BaseStateHandler {
    /** Whether the service stays once its player is released. */
    abstract val shouldRetainService: Boolean

    abstract fun handleStateChange(state: PlayerState)
}
