/*
 * Posts app notifications on one high-importance channel. createNotificationChannel registers the
 * channel on Android O and later, and it has to run before showNotification, which builds every
 * notification for that same CHANNEL_ID. Each posted notification takes a fresh id from a shared
 * counter, so a new one never replaces an earlier one.
 */
package com.priretor.blk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.priretor.blk.helpers.Constants
import com.priretor.blk.login.LoginActivity
import java.util.concurrent.atomic.AtomicInteger

private const val CHANNEL_ID = "blk_notifications"
/**
 * Starts at 0, and incrementAndGet hands out 1, 2, 3 and so on, so ids stay unique for as long as
 * the process lives.
 */
private val notificationId = AtomicInteger()

fun createNotificationChannel(context: Context) {
    // Channels exist only from API 26; older versions post without one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(CHANNEL_ID, Constants.General.APP_NAME, NotificationManager.IMPORTANCE_HIGH)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}

/**
 * Posts a notification with the given text; a tap opens the app.
 */
fun showNotification(context: Context, text: String) {
    val intent = Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A tap opens LoginActivity in a new task, and the notification then cancels itself through
    // setAutoCancel.
    val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.app_logo)
            .setContentTitle(Constants.General.APP_NAME)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
    NotificationManagerCompat.from(context).notify(notificationId.incrementAndGet(), notification)
}
