package com.valsarel.app.calls

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.valsarel.app.LiberApplication
import com.valsarel.app.R

/**
 * Keeps the app in the foreground while a call runs, so the microphone (and camera) keep working
 * with the screen off, and shows the ongoing-call notification.
 */
class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val video = intent?.getStringExtra(EXTRA_KIND) == "VIDEO"
        val back = packageManager.getLaunchIntentForPackage(packageName)
            ?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        val notification = Notification.Builder(this, LiberApplication.CH_ONGOING)
            .setSmallIcon(R.drawable.ic_stat_liber)
            .setContentTitle(if (video) "Video call" else "Voice call")
            .setContentText("Tap to go back to the call")
            .setContentIntent(back)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                if (video) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
            startForeground(NOTIFICATION_ID, notification, type)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val NOTIFICATION_ID = 7
        private const val EXTRA_KIND = "kind"

        fun start(context: Context, kind: String) {
            context.startForegroundService(Intent(context, CallService::class.java).putExtra(EXTRA_KIND, kind))
        }
    }
}
