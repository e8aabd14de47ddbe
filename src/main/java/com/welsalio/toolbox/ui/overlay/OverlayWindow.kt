/*
 * Shared helpers for the floating-window services, FpsOverlayService and ThreadOverlayService.
 * They cover entering the foreground with a low-importance ongoing notification, building
 * non-focusable overlay layout params, dp conversion, the dark rounded background and text style,
 * and a touch handler that drags the window. floatWith changes the same LayoutParams that was
 * passed to addView, so callers must use one shared instance.
 */
package com.welsalio.toolbox.ui.overlay

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView

/** 悬浮窗服务共用：前台通知、窗口参数、文字与拖动。 */

/** 建通知渠道并以 specialUse 类型进入前台。 */
internal fun Service.startOverlayForeground(id: Int, channel: String, title: Int, text: Int, icon: Int) {
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
        NotificationChannel(channel, getString(title), NotificationManager.IMPORTANCE_LOW),
    )
    // Ongoing, so the user can't swipe the notification away while the service runs.
    val n = Notification.Builder(this, channel)
        .setContentTitle(getString(title))
        .setContentText(getString(text))
        .setSmallIcon(icon)
        .setOngoing(true)
        .build()
    // From API 34 the foreground service type is passed explicitly.
    if (Build.VERSION.SDK_INT >= 34) startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    else startForeground(id, n)
}

/** 不抢焦点的悬浮层窗口，左上角定位。 */
internal fun overlayParams(width: Int) = WindowManager.LayoutParams(
    width,
    WindowManager.LayoutParams.WRAP_CONTENT,
    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
    PixelFormat.TRANSLUCENT,
).apply {
    // Window x and y are pixel offsets from the top-left corner, so a new window appears 24 px in
    // and 160 px down.
    gravity = Gravity.TOP or Gravity.START
    x = 24
    y = 160
}

/**
 * Truncates: 12 dp at density 2.75 gives 33 px.
 */
internal fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

/** 半透明深色圆角底。 */
internal fun Context.overlayBackground(radiusDp: Int) = GradientDrawable().apply {
    // ARGB with alpha 0xCC, a mostly opaque black.
    setColor(0xCC000000.toInt())
    cornerRadius = dp(radiusDp).toFloat()
}

internal fun Context.overlayText(sizeSp: Float) = TextView(this).apply {
    setTextColor(0xFFFFFFFF.toInt())
    textSize = sizeSp
    maxLines = 1
}

/** 拖动移动窗口；点按等手势交给 [gestures]。 */
@SuppressLint("ClickableViewAccessibility")
internal fun View.floatWith(
    wm: WindowManager,
    lp: WindowManager.LayoutParams,
    gestures: GestureDetector.SimpleOnGestureListener,
) {
    val detector = GestureDetector(context, gestures)
    var startX = 0
    var startY = 0
    var rawX = 0f
    var rawY = 0f
    setOnTouchListener { v, e ->
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Records the window and finger positions at touch-down; each move is measured
                // from these.
                startX = lp.x; startY = lp.y; rawX = e.rawX; rawY = e.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                // New position = start position plus finger travel, e.g. start 24 with a 100 px
                // drag gives 124.
                lp.x = startX + (e.rawX - rawX).toInt()
                lp.y = startY + (e.rawY - rawY).toInt()
                wm.updateViewLayout(v, lp)
            }
        }
        // The detector sees every event, including moves, to recognise taps.
        detector.onTouchEvent(e)
        // Returning true consumes all touches on the view.
        true
    }
}
