/*
 * Posts alert notifications on one high-importance channel and removes them again. Every alert
 * uses the same numeric ID, so the tag alone tells alerts apart, and posting again under a shown
 * tag replaces that alert.
 */
package tr.com.selnoro.tabla

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Sistem bildirimi olarak uyarılar; etiket uyarıları birbirinden ayırır. */
object Alerts {
    private const val CHANNEL = "alerts"
    private const val ID = 7

    /** Uyarı kanalını kurar ve adını döndürür. */
    fun channel(c: Context): String {
        // Runs before every notification, so the channel exists even on first use; creating an
        // existing channel again is allowed.
        c.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "Uyarılar", NotificationManager.IMPORTANCE_HIGH))
        return CHANNEL
    }

    fun notify(c: Context, tag: String, title: String, text: String) {
        val open = PendingIntent.getActivity(
            c, 0, Intent(c, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = Notification.Builder(c, channel(c))
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        c.getSystemService(NotificationManager::class.java).notify(tag, ID, n)
    }

    /** Etiketin uyarısını, etiket yoksa bütün uyarıları kaldırır. */
    fun clear(c: Context, tag: String?) {
        val nm = c.getSystemService(NotificationManager::class.java)
        if (tag != null) return nm.cancel(tag, ID)
        // Without a tag, this cancels each active notification carrying the alert ID, so the
        // location service's ongoing notice, posted under another ID, stays.
        nm.activeNotifications.filter { it.id == ID }.forEach { nm.cancel(it.tag, ID) }
    }
}
