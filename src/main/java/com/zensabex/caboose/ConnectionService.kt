/*
 * Runs as a foreground service that keeps the process and CPU alive while a connection is open.
 * onCreate registers the notification channel and takes a partial wake lock with a one-hour limit.
 * onStartCommand then posts an ongoing notification that reopens DisplayActivity. onDestroy
 * releases the lock. Binding returns a ServiceBinder.
 */
package com.zensabex.caboose

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import app.display.ServiceBinder

class ConnectionService : Service() {

    /**
     * Returned unchanged from every onBind call, so all clients share this one binder.
     */
    private val binder = ServiceBinder()
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = binder

    override fun onCreate() {
        super.onCreate()

        // The channel must exist before onStartCommand posts a notification on the same ID, and
        // onCreate always runs first.
        val channel = NotificationChannel(
            "caboose_connection",
            "Caboose Connection",
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = "Keeps connection to Mac alive"
        channel.setShowBadge(false)
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "Caboose::ConnectionWakeLock"
        ).apply {
            // The lock lets itself go after 3,600,000 ms, so a service that is never stopped
            // cannot hold the CPU awake forever.
            acquire(60 * 60 * 1000L) // 1 hour max
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        wakeLock?.let {
            // isHeld is false once the one-hour timeout has fired, and the check skips releasing a
            // lock that is already gone.
            if (it.isHeld) it.release()
        }
        wakeLock = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val activityIntent = Intent(this, DisplayActivity::class.java)
        // SINGLE_TOP makes a tap on the notification reuse a DisplayActivity already at the top
        // instead of stacking a second one.
        activityIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pi = PendingIntent.getActivity(
            this,
            0,
            activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Build notification
        val notification = NotificationCompat.Builder(this, "caboose_connection")
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // Start foreground with the notification
        startForeground(1, notification)

        // START_STICKY asks the system to recreate the service after killing it; the intent is
        // then null, which this method does not read.
        return START_STICKY
    }
}
