/*
 * Shows alerts as system notifications. post makes sure the alert channel exists, builds a
 * notification from the alert's title, message and severity, and posts it with the alert's id as
 * tag. cancel removes it by the same tag.
 */
package live.tronix.tv.notify

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Posts and takes down alert notifications: one per alert id (the notification's tag). */
object AlertNotifier {
    private const val TAG = "Tronix-Alerts"
    private const val CHANNEL = "tronix_alerts"
    /**
     * The same number for every alert; the tag tells them apart, so posting an id again replaces
     * its notification.
     */
    private const val NOTIFICATION_ID = 1

    /** False when notifications are off or posting throws. */
    fun post(context: Context, alert: Alert): Boolean {
        val nm = NotificationManagerCompat.from(context)
        // With notifications off nothing is created, not even the channel.
        if (!nm.areNotificationsEnabled()) return false
        return try {
            // Before Android 8 there are no channels: both calls do nothing.
            if (nm.getNotificationChannelCompat(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName("Alerts")
                        .build()
                )
            }
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(alert.title)
                .setContentText(alert.message)
                .setPriority(priority(alert.severity))
                .build()
            nm.notify(alert.id, NOTIFICATION_ID, notification)
            true
        } catch (e: Exception) {
            // Any exception, from the channel or the post, is logged and reported as false rather
            // than thrown.
            Log.w(TAG, "Alert post failed: ${e.message}")
            false
        }
    }

    fun cancel(context: Context, id: String) {
        NotificationManagerCompat.from(context).cancel(id, NOTIFICATION_ID)
    }

    // The channel's importance rules from Android 8; the priority does before it.
    private fun priority(severity: String): Int = when (severity.lowercase()) {
        "critical", "warning" -> NotificationCompat.PRIORITY_HIGH
        "low" -> NotificationCompat.PRIORITY_LOW
        else -> NotificationCompat.PRIORITY_DEFAULT
    }
}
