/*
 * Creates the messages channel on Android O and above, which it must have there to post, then
 * posts an auto-cancelling notification titled with the app name. The id is the current time in
 * milliseconds cut to an Int, so separate calls usually add separate notifications rather than
 * replace one.
 */
package utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.phtvqd.qd.R

/** Posts a system notification with a pushed message; callable from any thread. */
fun Context.showNotification(message: String?) {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT))
    }
    val notification = NotificationCompat.Builder(this, "messages")
        .setContentTitle(getString(R.string.app_name))
        .setContentText(message)
        .setSmallIcon(R.drawable.ic_message)
        .setAutoCancel(true)
        .build()
    manager.notify(System.currentTimeMillis().toInt(), notification)
}
