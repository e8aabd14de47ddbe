/*
 * Shows a floating pill with the live FPS from the recording module and toggles recording on tap.
 * onCreate enters the foreground, builds the pill and adds it to the window manager. A main-thread
 * loop then polls FpsRecSource every second and updates both the text and the recording flag that
 * the tap handler reads. onDestroy cancels the loop and removes the pill.
 */
package com.welsalio.toolbox.ui.overlay

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.TextView
import com.welsalio.toolbox.R
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.data.source.FpsRecController
import com.welsalio.toolbox.data.source.FpsRecSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 帧率悬浮窗：前台服务 + 悬浮胶囊。
 * 胶囊每秒读一次录制模块发布的 status.json 显示实时 FPS；点按开始/停止记录，拖动移动位置。
 */
class FpsOverlayService : Service() {

    /**
     * Runs on the main thread so the loop can set pill.text directly; it is cancelled in
     * onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var wm: WindowManager
    private lateinit var pill: TextView
    /**
     * Mirrors the last polled status, so a tap acts on state that may be up to a second old.
     */
    private var recording = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set before the foreground call so isRunning already reports true during setup.
        running = true
        startOverlayForeground(
            NOTIFY_ID, CHANNEL,
            R.string.fps_overlay_notification_title, R.string.fps_overlay_notification_text, R.drawable.ic_stat_fps,
        )
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        pill = overlayText(14f).apply {
            text = "— FPS"
            background = overlayBackground(16)
            setPadding(dp(12), dp(6), dp(12), dp(6))
        }
        // WRAP_CONTENT lets the pill grow or shrink with its text.
        val lp = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT)
        pill.floatWith(wm, lp, object : GestureDetector.SimpleOnGestureListener() {
            // 停止记录回到 monitor，悬浮窗继续显示实时 FPS
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // The label changes only on the next poll, not straight after the tap.
                scope.launch { if (recording) FpsRecController.toMonitor() else FpsRecController.startRecord() }
                return true
            }
        })
        wm.addView(pill, lp)
        scope.launch {
            while (isActive) {
                // Any state other than Ready gives null, which shows "—".
                val s = (FpsRecSource.readStatus() as? ModuleState.Ready)?.data
                recording = s?.recording == true
                // A zero or negative fps also shows "—"; fractions are truncated.
                val fps = s?.fps?.takeIf { it > 0 }?.toInt()?.toString() ?: "—"
                pill.text = if (recording) "● $fps FPS" else "$fps FPS"
                delay(1000)
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        // The view is removed after the scope is cancelled, so the loop no longer writes to it.
        wm.removeView(pill)
        running = false
        super.onDestroy()
    }

    companion object {
        private const val NOTIFY_ID = 0x7401
        private const val CHANNEL = "fps_overlay"

        /**
         * Companion state, readable via isRunning without a service instance.
         */
        @Volatile private var running = false

        fun isRunning(): Boolean = running
    }
}
