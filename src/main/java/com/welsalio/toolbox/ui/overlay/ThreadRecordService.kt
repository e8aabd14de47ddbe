/*
 * Keeps the app in the foreground while ThreadRecorder records threads. Each start command creates
 * its notification channel and calls startForeground with an ongoing low-importance notification.
 * stop simply stops the service, which removes that notification. The service does no sampling
 * itself.
 */
package com.welsalio.toolbox.ui.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.welsalio.toolbox.R

/**
 * 线程录制前台服务：录制期间挂一条常驻通知，让进程切到后台后不被回收。
 * 采样与落盘都在 ThreadRecorder 里；录制结束（保存、失败或取消）时由它调用 stop。
 */
class ThreadRecordService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists with the same ID is harmless, so repeated starts
        // are fine.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "线程录制", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_threads)
            .setContentTitle("线程录制中")
            .setContentText("录制结束后自动关闭")
            .setOngoing(true)
            .build()
        // From API 34 the specialUse foreground type is passed explicitly.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFY_ID, notification)
        }
        // Not restarted after the process is killed; a new recording must call start again.
        return START_NOT_STICKY
    }

    companion object {
        private const val NOTIFY_ID = 0x7403
        private const val CHANNEL = "thread_record"

        fun start(ctx: Context) {
            // startForegroundService requires the service to call startForeground soon, which
            // onStartCommand does on every start.
            ctx.startForegroundService(Intent(ctx, ThreadRecordService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ThreadRecordService::class.java))
        }
    }
}
