// Stands in for the obfuscated NotificationChannel helpers (API 26) of createNotificationChannels.
package com.unity3d.services.ads.video

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager

object a_2 {
    /** Nothing to prepare before a channel is built. */
    fun k() {}

    fun B() = NotificationChannel("download_progress", "Downloads in progress", NotificationManager.IMPORTANCE_LOW)
    fun b() = NotificationChannel("download_complete", "Finished downloads", NotificationManager.IMPORTANCE_DEFAULT)
    fun t() = NotificationChannel("download_failed", "Failed downloads", NotificationManager.IMPORTANCE_DEFAULT)
    fun u(name: String) = NotificationChannel("media_playback", name, NotificationManager.IMPORTANCE_LOW)
    fun w() = NotificationChannel("copied_links", "Copied links", NotificationManager.IMPORTANCE_HIGH)
    fun z() = NotificationChannel("general", "Other", NotificationManager.IMPORTANCE_MIN)
    fun A(c: NotificationChannel) = c.enableLights(true)
    fun C(c: NotificationChannel) = c.enableVibration(true)
    fun D(c: NotificationChannel) = c.setShowBadge(true)
    fun l(c: NotificationChannel) = c.setShowBadge(false)
    fun v(c: NotificationChannel) = c.setSound(null, null)
    fun y(c: NotificationChannel) {
        c.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
}
