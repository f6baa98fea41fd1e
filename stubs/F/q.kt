package F

/** Stands in for the notification builder as R8 named it: androidx.core's. */
typealias q = androidx.core.app.NotificationCompat.Builder
