/*
 * Runs a foreground service that keeps an ongoing low-importance notification up while voice is
 * active. It also exposes a process-wide running flag. onCreate registers the notification channel
 * before onStartCommand posts the notification through startForeground. A start intent with action
 * STOP stops the service instead. The flag is set only after startForeground and is cleared in
 * onDestroy.
 */
package space.tmpx.taltosbot.voice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

class TaltosVoiceService : Service() {

    companion object {
        private const val CHANNEL_ID = "taltosbot_voice_channel"
        private const val NOTIFICATION_ID = 1
        /**
         * Lives in the companion, so other code can read it without binding to the service.
         */
        private var isRunning = false

        fun isRunning() = isRunning
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A STOP intent ends the service without posting the notification, and START_NOT_STICKY
        // keeps the system from restarting it.
        if (intent?.action == "STOP") {
            stopSelf()
            return START_NOT_STICKY
        }

        val notificationIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Taltosbot Voice Active")
            .setContentText("Listening and processing...")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()

        startForeground(NOTIFICATION_ID, notification)
        isRunning = true
        // START_STICKY asks the system to recreate a killed service, in which case the intent may
        // be null.
        return START_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Taltosbot Voice Service",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(serviceChannel)
        }
    }
}
