/*
 * Subclasses NotificationProvider and forwards every constructor argument unchanged. Its
 * buildNotification override passes the player, builder, button flag and large icon straight to
 * the parent and returns that result, so notifications are built exactly as NotificationProvider
 * builds them.
 */
package app.playback

import android.content.Context
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import app.core2.ObjectHolder
import app.share.FileShareHelper
import com.google.android.exoplayer2.SimpleExoPlayer
import notification.NotificationProvider
import source.SourceManager

class MediaNotificationProvider(
    context: Context,
    channelId: String,
    prefHolder: ObjectHolder,
    sourceManager: SourceManager,
    fileShareHelper: FileShareHelper,
    notificationIdOffset: Int
) : NotificationProvider(
    context,
    channelId,
    prefHolder,
    sourceManager,
    fileShareHelper,
    notificationIdOffset
) {
    /**
     * Returns whatever the parent returns, including null.
     */
    override fun buildNotification(
        player: SimpleExoPlayer,
        builder: NotificationCompat.Builder?,
        useButtons: Boolean,
        largeIcon: Bitmap?
    ): NotificationCompat.Builder? {
        return super.buildNotification(player, builder, useButtons, largeIcon)
    }
}
