/*
 * Runs smart-score playback as an Android foreground service that shows one ongoing notification
 * while it is started. Callers go through the companion's start and stop. onCreate registers the
 * notification channel, onStartCommand posts the notification through startForeground, and
 * onDestroy removes it again.
 */
package com.dorrafen.guitar.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.dorrafen.guitar.R

class SmartSongPlaybackService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before onStartCommand posts a notification that names it.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "智能谱播放", NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Because start uses startForegroundService, the service must call startForeground
        // promptly, so it does so on every start command. START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        startForeground(NOTIFICATION_ID, playbackNotification())
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun playbackNotification(): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("D15 Guitar")
            .setContentText("智能谱正在播放")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .build()

    companion object {
        private const val CHANNEL_ID = "smart_song_playback"
        private const val NOTIFICATION_ID = 1501
        private const val ACTION_START = "com.dorrafen.guitar.action.START_SMART_SONG_PLAYBACK"

        fun start(context: Context) {
            val intent = Intent(context, SmartSongPlaybackService::class.java)
                .setAction(ACTION_START)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(
                Intent(context, SmartSongPlaybackService::class.java),
            )
        }
    }
}
