/*
 * Plays media URIs from start intents in a background service. onCreate must build the state
 * handler and notification provider before any start command, since both are used from then on.
 * The first URI creates and starts an engine; later ones go through MediaSourceUpdateTask with the
 * current item count. Artwork loaded with Glide comes back through onArtwork and refreshes the
 * notification while in the foreground. releasePlayer ends playback, leaves the foreground and
 * stops the service unless the state handler wants it kept.
 */
package com.code.app.mediaplayer

import android.app.ActivityManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.IBinder
import android.os.Process
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import app.core2.ObjectHolder
import app.playback.ArtworkTarget
import app.playback.MediaNotificationProvider
import app.playback.MediaPlaybackEngine
import app.playback.MediaSourceUpdateTask
import app.playback.PlaybackServiceStateHandler
import app.playback.ScreenStateReceiver
import app.playlist.ArtworkCallback
import app.share.FileShareHelper
import artwork.ArtworkCallback as ArtworkListener
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.source.MediaSource
import preference.PreferenceUtils
import source.SourceManager

/**
 * Plays the media URI of each start intent in the background: the first one through a new
 * [MediaPlaybackEngine], later ones appended to it and played. The engine's states go to a
 * [PlaybackServiceStateHandler]; while playing, the service may run in the foreground with the
 * player's notification. [ACTION_STOP] (the notification's button) releases the player.
 */
class AudioPlayerService : Service(), ArtworkListener {
    /**
     * Null while nothing plays; readable from outside, but only set within this service.
     */
    var player: MediaPlaybackEngine? = null
        private set
    /**
     * Built in onCreate and added as a listener to every engine this service creates.
     */
    private lateinit var stateHandler: PlaybackServiceStateHandler
    private lateinit var notificationProvider: MediaNotificationProvider
    private val screenStateReceiver = ScreenStateReceiver()
    /**
     * Tracks whether startForeground succeeded, so artwork updates only refresh a notification
     * that is actually shown.
     */
    private var foreground = false

    override fun onCreate() {
        super.onCreate()
        stateHandler = PlaybackServiceStateHandler(this)
        notificationProvider = MediaNotificationProvider(
            this, CHANNEL_ID, ObjectHolder(PreferenceUtils.get(this)), SourceManager(),
            FileShareHelper(0), NOTIFICATION_ID
        )
        // Registered here and unregistered in onDestroy, so it lives exactly as long as the
        // service.
        registerReceiver(screenStateReceiver, IntentFilter(Intent.ACTION_SCREEN_ON).apply {
            addAction(Intent.ACTION_SCREEN_OFF)
        })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop releases the player; if the same intent also carries a URI, playback starts again
        // with a new engine.
        if (intent?.action == ACTION_STOP) releasePlayer()
        // An intent without a media URI changes nothing.
        val uri = intent?.data ?: return START_NOT_STICKY
        // The item's id is the URI's hash code, and its name is the extra or else the last path
        // segment, with an empty string when there is none.
        val item = ArtworkCallback(
            uri.hashCode(), intent.getStringExtra(EXTRA_NAME) ?: uri.lastPathSegment.orEmpty(),
            uri, intent.getStringExtra(EXTRA_DESCRIPTION)
        )
        val engine = player
        if (engine == null) {
            // Order matters: initialize first, then the listener, so the first states of the item
            // and of start reach the state handler.
            val created = MediaPlaybackEngine(applicationContext, 1, true, false)
            player = created
            created.initialize()
            created.addListener(stateHandler)
            created.setMediaItems(listOf(item))
            created.start()
        } else {
            // The current number of items is passed as the window index, so a queue of 3 gives
            // index 3 to the new item.
            val window = engine.concatenatingMediaSource.size
            MediaSourceUpdateTask(engine, true, MediaSource(uri, item), window).run()
        }
        // Artwork is loaded for the URI at 256 by 256, with this service passed as the artwork
        // listener.
        player?.let {
            Glide.with(this).asBitmap().load(uri).into(ArtworkTarget(ARTWORK_SIZE, ARTWORK_SIZE, it, this))
        }
        // Not sticky: after being killed, the system does not restart the service with a null
        // intent.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The receiver goes first, then the player, so screen events do not arrive during
        // teardown.
        unregisterReceiver(screenStateReceiver)
        releasePlayer()
        super.onDestroy()
    }

    /** Refreshes the foreground notification with the item's artwork. */
    override fun onArtwork(bitmap: Bitmap?) {
        if (foreground) buildNotification()?.let {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, it.build())
        }
    }

    fun releasePlayer() {
        // player is cleared before release, so a repeated call returns early instead of releasing
        // twice.
        val engine = player ?: return
        player = null
        engine.removeListener(stateHandler)
        engine.release()
        stopForegroundMode()
        // The service keeps running only when the state handler asks to retain it.
        if (!stateHandler.shouldRetainService) stopSelf()
    }

    /** This process's entry among the running ones; null when it isn't listed. */
    fun findProcessInfo(): ActivityManager.RunningAppProcessInfo? =
        (getSystemService(ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
            ?.firstOrNull { it.pid == Process.myPid() }

    fun startForegroundMode() {
        // Without a notification the service stays in the background and foreground remains false.
        val notification = buildNotification()?.build() ?: return
        startForeground(NOTIFICATION_ID, notification)
        foreground = true
    }

    fun stopForegroundMode() {
        // STOP_FOREGROUND_REMOVE also takes the notification away, so nothing stays visible after
        // release.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        foreground = false
    }

    /**
     * Null when there is no player or its exoPlayer is missing; otherwise a builder made from the
     * engine's current artwork.
     */
    private fun buildNotification() = player?.let { engine ->
        val exoPlayer = engine.exoPlayer ?: return null
        notificationProvider.buildNotification(
            exoPlayer, NotificationCompat.Builder(this, CHANNEL_ID), true, engine.artwork
        )
    }

    companion object {
        const val ACTION_STOP = "com.code.app.mediaplayer.STOP"
        const val EXTRA_NAME = "name"
        const val EXTRA_DESCRIPTION = "description"
        const val CHANNEL_ID = "media_playback"
        /**
         * Shared by startForeground and the artwork refresh, so both update the same notification.
         */
        private const val NOTIFICATION_ID = 1001
        private const val ARTWORK_SIZE = 256
    }
}
