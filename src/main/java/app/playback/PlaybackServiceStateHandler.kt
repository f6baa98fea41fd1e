/*
 * Maps player state changes onto the AudioPlayerService lifecycle. IDLE, RELEASED, ENDED and ERROR
 * release the player, while PLAYING decides foreground mode when a player exists. That decision
 * uses the service's own process importance when findProcessInfo returns one. Otherwise it falls
 * back to scanning running services for a foreground instance of AudioPlayerService.
 * shouldRetainService is fixed to false.
 */
package app.playback

import android.app.ActivityManager
import android.content.Context
import com.code.app.mediaplayer.AudioPlayerService
import logging.AppLogging

class PlaybackServiceStateHandler(
    private val service: AudioPlayerService
) : BaseStateHandler() {
    override val shouldRetainService: Boolean
        get() = false

    override fun handleStateChange(state: PlayerState) {
        when (state) {
            PlayerState.IDLE, PlayerState.RELEASED, PlayerState.ENDED, PlayerState.ERROR -> {
                service.releasePlayer()
            }
            // Only PLAYING keeps the player and picks foreground mode; PAUSED changes nothing.
            PlayerState.PLAYING -> {
                if (service.player != null) {
                    val processInfo = service.findProcessInfo()
                    if (processInfo == null) {
                        service.startForegroundMode()
                    } else if (processInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE) {
                        service.stopForegroundMode()
                    } else {
                        // True when no instance of this service is running in the foreground
                        val isLastService = kotlin.runCatching {
                            (service.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                                .getRunningServices(Int.MAX_VALUE)
                                .none {
                                    it.service.className == AudioPlayerService::class.java.name &&
                                            it.foreground
                                }
                        }.onFailure { AppLogging.error(it) }.getOrDefault(true)

                        if (isLastService) service.startForegroundMode()
                        else service.stopForegroundMode()
                    }
                }
            }
            else -> {}
        }
    }
}
