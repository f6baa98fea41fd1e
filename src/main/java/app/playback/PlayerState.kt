package app.playback

/**
 * What a [MediaPlaybackEngine] is doing. PlaybackServiceStateHandler branches on the ordinals, so
 * the order is fixed: it releases the player on 0, 1, 4 and 5 and goes to the foreground on 3.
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
