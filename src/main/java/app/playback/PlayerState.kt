/*
 * PAUSED and PLAYING differ only in the player's playWhenReady. The engine reports a state only
 * when it changes.
 */
package app.playback

/**
 * What a [MediaPlaybackEngine] is doing. PlaybackServiceStateHandler releases the player on IDLE,
 * RELEASED, ENDED and ERROR and goes to the foreground on PLAYING.
 */
enum class PlayerState {
    /** Nothing to play. */
    IDLE,
    RELEASED,
    PAUSED,
    PLAYING,
    /** Played past its last item. */
    ENDED,
    /** The current item can't be played. */
    ERROR
}
