/*
 * Builds the media playback notification. Constructing the provider registers the low-importance
 * channel. buildNotification then fills a caller's builder from the player's current item and adds
 * a stop action that sends ACTION_STOP to AudioPlayerService. Subclasses can override
 * buildNotification.
 */
package notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import app.core2.ObjectHolder
import app.playlist.ArtworkCallback
import app.share.FileShareHelper
import com.code.app.R
import com.code.app.mediaplayer.AudioPlayerService
import com.google.android.exoplayer2.SimpleExoPlayer
import androidx.core.app.NotificationCompat
import source.SourceManager

/**
 * Builds the playback notification on channel [channelId] (created here) for the player's current
 * item. [notificationId] is the id its notification is shown under.
 */
open class NotificationProvider(
    protected val context: Context,
    val channelId: String,
    protected val prefHolder: ObjectHolder,
    protected val sourceManager: SourceManager,
    protected val fileShareHelper: FileShareHelper,
    val notificationId: Int
) {
    init {
        // Notification channels exist only from Android 8.0 on. Creating a channel that already
        // exists keeps the user's settings for it, so every new provider can register it safely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    channelId, context.getString(R.string.playback_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
    }

    /**
     * Fills [builder] with the current item's name and description, [largeIcon] and, with
     * [useButtons], a stop button. Null without a builder or a current item.
     */
    open fun buildNotification(player: SimpleExoPlayer, builder: NotificationCompat.Builder?, useButtons: Boolean, largeIcon: Bitmap?): NotificationCompat.Builder? {
        val source = player.currentItem ?: return null
        // Name and description come from the tag only when it is an ArtworkCallback. Otherwise the
        // title falls back to the URI's last path segment and the text is null.
        val item = source.tag as? ArtworkCallback
        builder ?: return null
        // The notification is ongoing only while playback is set to run, so a paused one can be
        // swiped away. setOnlyAlertOnce keeps repeated updates silent.
        builder.setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(item?.name ?: source.uri?.lastPathSegment)
            .setContentText(item?.description)
            .setLargeIcon(largeIcon)
            .setOngoing(player.playWhenReady)
            .setOnlyAlertOnce(true)
        if (useButtons) {
            val stop = Intent(context, AudioPlayerService::class.java)
                .setAction(AudioPlayerService.ACTION_STOP)
            // notificationId doubles as the PendingIntent request code. FLAG_IMMUTABLE is required
            // for apps targeting Android 12.
            builder.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                context.getString(R.string.playback_stop),
                PendingIntent.getService(context, notificationId, stop, PendingIntent.FLAG_IMMUTABLE)
            )
        }
        return builder
    }
}
