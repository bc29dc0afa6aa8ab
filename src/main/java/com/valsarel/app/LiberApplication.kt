package com.valsarel.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager

class LiberApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Capture crashes so the next launch can report them.
        CrashReporter.install(this)
        // These run after CrashReporter.install, so a crash during their setup is still recorded.
        Sounds.init(this)
        LiteMode.init(this)
        AppLock.init(this)
        val nm = getSystemService(NotificationManager::class.java)
        // Messages: normal priority. Calls: high priority + ringtone sound +
        // ringtone audio usage + vibration so it alerts like a real call.
        nm.createNotificationChannel(
            NotificationChannel(CH_MESSAGES, "Messages & activity", NotificationManager.IMPORTANCE_DEFAULT),
        )
        // Android keeps a channel's sound, importance and vibration once it is created. Changing
        // them here has no effect for installed users unless the channel ID changes.
        val callCh = NotificationChannel(CH_CALLS, "Calls", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build(),
            )
            enableVibration(true)
        }
        nm.createNotificationChannel(callCh)
        // Ongoing in-call channel — low importance, shows for the whole call.
        nm.createNotificationChannel(
            NotificationChannel(CH_ONGOING, "Call in progress", NotificationManager.IMPORTANCE_LOW),
        )
        // App update notifications.
        nm.createNotificationChannel(
            NotificationChannel(CH_UPDATES, "App updates", NotificationManager.IMPORTANCE_HIGH),
        )
    }

    /**
     * Posted notifications must use these IDs. Renaming one creates a new channel and leaves the
     * old one in system settings.
     */
    companion object {
        const val CH_MESSAGES = "messages"
        const val CH_CALLS = "calls"
        const val CH_ONGOING = "ongoing"
        const val CH_UPDATES = "updates"
    }
}
