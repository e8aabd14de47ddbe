/*
 * Runs a floating panel that lists the busiest threads of the foreground app. onCreate enters the
 * foreground, builds a header plus thread rows and adds the panel. A loop then samples on the IO
 * dispatcher about once a second and renders on the main thread. Taps collapse or expand the
 * panel, a double tap stops the service, and an ACTION_RESIZE start command reapplies OverlaySize.
 * Rows are panel children after the header, so panel child index i shows threads[i - 1].
 */
package com.welsalio.toolbox.ui.overlay

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.welsalio.toolbox.R
import com.welsalio.toolbox.data.OverlaySize
import com.welsalio.toolbox.data.OverlaySnapshot
import com.welsalio.toolbox.data.ThreadOverlaySampler
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 线程悬浮窗：前台服务 + 悬浮面板。
 * 面板约每秒采样一次前台应用的线程，按占用从高到低列出前 N 行（宽度与行数取自 OverlaySize）。
 * 单击折叠/展开，双击关闭，拖动移动。
 */
class ThreadOverlayService : Service() {

    /**
     * Main-thread scope; sampling switches to IO and views are updated back on main.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var wm: WindowManager
    private lateinit var lp: WindowManager.LayoutParams
    private lateinit var panel: LinearLayout
    private lateinit var header: TextView
    /**
     * Collapsed hides only the thread rows; the header stays visible.
     */
    private var collapsed = false
    /**
     * Latest sample, null until the first one finishes; render reads it.
     */
    private var snapshot: OverlaySnapshot? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        startOverlayForeground(
            NOTIFY_ID, CHANNEL,
            R.string.thread_overlay_notification_title, R.string.thread_overlay_notification_text, R.drawable.ic_stat_threads,
        )
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        header = overlayText(11f)
        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = overlayBackground(10)
            setPadding(dp(8), dp(6), dp(8), dp(6))
            addView(header)
        }
        // Width 0 is a placeholder that applySize replaces before the panel is added.
        lp = overlayParams(0)
        panel.floatWith(wm, lp, object : GestureDetector.SimpleOnGestureListener() {
            // onSingleTapConfirmed waits until it is clear no double tap follows, so a double tap
            // doesn't toggle first.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                collapsed = !collapsed
                render()
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                // stopSelf leads to onDestroy, which removes the panel.
                stopSelf()
                return true
            }
        })
        // Called before addView, so the first layout already uses the configured width and rows.
        applySize()
        wm.addView(panel, lp)
        // The core count is passed in, with at least 1 so the sampler never gets 0.
        val sampler = ThreadOverlaySampler(Runtime.getRuntime().availableProcessors().coerceAtLeast(1))
        scope.launch {
            while (isActive) {
                // The sample runs off the main thread; assigning and rendering happen back on
                // main.
                snapshot = withContext(Dispatchers.IO) { sampler.sample() }
                render()
                delay(1000)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other start, including the first, only returns the flag.
        if (intent?.action == ACTION_RESIZE) {
            applySize()
            // The layout must be pushed to the window manager for the new width to take effect.
            wm.updateViewLayout(panel, lp)
        }
        // Not recreated automatically if the process is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        wm.removeView(panel)
        running = false
        super.onDestroy()
    }

    /** 按 OverlaySize 设面板宽度，并把线程行增删到设定行数。 */
    private fun applySize() {
        lp.width = dp(OverlaySize.widthDp(this))
        val rows = OverlaySize.rows(this)
        // Child 0 is the header, so childCount - 1 is the number of rows; rows are added or
        // removed until it matches.
        while (panel.childCount - 1 < rows) panel.addView(overlayText(10.5f))
        while (panel.childCount - 1 > rows) panel.removeViewAt(panel.childCount - 1)
        // Re-renders so new rows get text straight away.
        render()
    }

    private fun render() {
        val s = snapshot
        header.text = when {
            s == null -> "正在采样…"
            !s.rootOk -> s.error ?: "未获取 Root 权限"
            // 采样输出不完整时没有包名，显示采样器的提示
            s.pkg.isNullOrEmpty() -> s.error ?: "未检测到前台应用"
            else -> String.format(Locale.US, "%s · %d 线程 · %.1f%%", s.pkg, s.threadCount, s.totalPercent)
        }
        val threads = s?.threads.orEmpty()
        for (i in 1 until panel.childCount) {
            val row = panel.getChildAt(i) as TextView
            val t = threads.getOrNull(i - 1)
            // Rows with no matching thread are hidden rather than removed, so the row count stays
            // as configured.
            row.visibility = if (collapsed || t == null) View.GONE else View.VISIBLE
            if (t != null) {
                row.text = String.format(
                    Locale.US, "%s  %s  %.1f%%", if (t.cpu >= 0) "C${t.cpu}" else "--", t.name, t.percent,
                )
            }
        }
    }

    companion object {
        private const val NOTIFY_ID = 0x7402
        private const val CHANNEL = "thread_overlay"
        private const val ACTION_RESIZE = "com.welsalio.toolbox.action.THREAD_OVERLAY_RESIZE"

        /**
         * Lets notifyResize skip sending an intent when no panel exists.
         */
        @Volatile private var running = false

        fun isRunning(): Boolean = running

        fun start(context: Context) {
            context.startForegroundService(Intent(context, ThreadOverlayService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ThreadOverlayService::class.java))
        }

        /** 让运行中的悬浮窗按新尺寸重排；未运行时什么也不做。 */
        fun notifyResize(context: Context) {
            // startService rather than startForegroundService, because the service is already in
            // the foreground.
            if (running) context.startService(Intent(context, ThreadOverlayService::class.java).setAction(ACTION_RESIZE))
        }
    }
}
