/*
 * Samples CPU, memory, temperature and a tier string through WidgetSampler, renders them into
 * RemoteViews and pushes the result to every instance of this widget. Updates arrive through
 * onUpdate or through ACTION_TICK broadcasts sent by refresh, by a tap on the card, or by an
 * alarm. A tick with remain above 1 pushes once and then schedules another tick with remain minus
 * 1. A value signature kept in SharedPreferences skips pushes whose values have not changed,
 * unless the update is forced. Every tick shares one PendingIntent, so cancelTick can stop
 * whichever tick is pending.
 */
package com.welsalio.toolbox.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import android.widget.RemoteViews
import com.welsalio.toolbox.R
import kotlinx.coroutines.runBlocking

/**
 * 桌面精简监控小部件。
 *
 * 点击卡片立即刷新，并进行 3 次、间隔 2 秒的近实时刷新；屏幕熄灭时停止刷新。
 */
class SocWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        // 周期更新：强制渲染当前数据
        renderAndPush(context, mgr, ids, force = true)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // super.onReceive first dispatches the standard widget broadcasts to onUpdate, onDeleted
        // and onDisabled, so only this provider's own tick goes further.
        if (intent.action != ACTION_TICK) return

        val mgr = AppWidgetManager.getInstance(context)
        val ids = mgr.getAppWidgetIds(ComponentName(context, SocWidgetProvider::class.java))
        if (ids.isEmpty()) return

        val remain = intent.getIntExtra(EXTRA_REMAIN, 0)
        val force = intent.getBooleanExtra(EXTRA_FORCE, false)
        // A tap sends remain=3, which pushes and schedules remain=2. That pushes and schedules
        // remain=1, which is a single final push, giving three pushes about 2 s apart.
        // refresh(live=false) sends remain=0 with force=false, so it becomes one debounced push.
        if (remain <= 1) {
            // 单次刷新：推一次即可
            renderAndPush(context, mgr, ids, force = force)
            return
        }
        // 近实时：每次推送一次，剩余次数交给 TICK_MS 后的闹钟，不在广播里阻塞等待。
        // 屏幕灭时自我终止——灭屏刷组件无意义还耗电
        renderAndPush(context, mgr, ids, force = true)
        // When the screen is off no next alarm is set, so the chain ends here.
        if (isScreenOn(context)) scheduleTick(context, remain - 1)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        cancelTick(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        cancelTick(context)
    }

    private fun isScreenOn(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isInteractive
    }

    /** 采样一次并推送给全部小部件；force=true 时忽略去抖强制推送 */
    private fun renderAndPush(context: Context, mgr: AppWidgetManager, ids: IntArray, force: Boolean) {
        // runBlocking holds the broadcast thread until sampling finishes. A thrown error is logged
        // and the push is skipped.
        val dataR = runCatching { runBlocking { WidgetSampler.sample(context) } }
        dataR.exceptionOrNull()?.let { Log.w("SocWidget", "sample failed: ${it.message}", it) }
        val data = dataR.getOrNull() ?: return
        Log.d("SocWidget", "data=$data")
        // 去抖：CPU/MEM/TEMP/档位都没变就不推 update，避免频繁的 binder 事务。
        // force=true 时强制推一次，忽略去抖。
        val sig = "${data.cpuPercent}|${data.memPercent}|${data.tempC}|${data.tier}"
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // The signature joins the four values, for example "37|62|41.5|X". A push is skipped only
        // when that exact string was the last one stored.
        if (!force && sp.getString(KEY_LAST_SIG, null) == sig) return
        // apply() writes asynchronously, so the stored signature may land slightly after the push.
        sp.edit().putString(KEY_LAST_SIG, sig).apply()
        val views = buildViews(context, data)
        runCatching { mgr.updateAppWidget(ids, views) }
    }

    private fun buildViews(context: Context, d: WidgetData): RemoteViews {
        val c = WidgetTheme.resolve(context)
        val v = RemoteViews(context.packageName, R.layout.widget_soc)

        // 根背景按主题设置
        v.setInt(R.id.widget_root, "setBackgroundResource", c.bgDrawable)
        // 标签=次级色、数值=主色、档位=强调色
        for (id in listOf(R.id.lbl_cpu, R.id.lbl_mem, R.id.lbl_temp, R.id.lbl_tier)) v.setTextColor(id, c.textSub)
        for (id in listOf(R.id.val_cpu, R.id.val_mem, R.id.val_temp)) v.setTextColor(id, c.textPrimary)
        v.setTextColor(R.id.val_tier, c.accent)

        // A null CPU or temperature shows a dash. The temperature is formatted to one decimal in
        // the default locale, so 42.36 becomes "42.4℃".
        v.setTextViewText(R.id.val_cpu, d.cpuPercent?.let { "$it%" } ?: "—")
        v.setTextViewText(R.id.val_mem, "${d.memPercent}%")
        v.setTextViewText(R.id.val_temp, d.tempC?.let { "%.1f℃".format(it) } ?: "—")
        v.setTextViewText(R.id.val_tier, d.tier)

        // 点击：立即刷新，并触发近实时刷新（3 次，间隔 2 秒）
        val click = tickPendingIntent(context, LIVE_TICKS)
        v.setOnClickPendingIntent(R.id.widget_root, click)
        return v
    }

    companion object {
        const val ACTION_TICK = "com.welsalio.toolbox.WIDGET_TICK"
        const val EXTRA_REMAIN = "remain"
        const val EXTRA_FORCE = "force"

        private const val PREF = "widget_state"
        private const val KEY_LAST_SIG = "last_sig"
        private const val TICK_COUNT = 3
        private const val TICK_MS = 2000L
        private const val LIVE_TICKS = TICK_COUNT

        /** 立即刷新，live=true 时进入近实时刷新 */
        fun refresh(context: Context, live: Boolean) {
            val i = Intent(context, SocWidgetProvider::class.java).apply {
                action = ACTION_TICK
                // live=false gives remain 0, which the receiver handles as a single non-forced
                // push.
                putExtra(EXTRA_REMAIN, if (live) LIVE_TICKS else 0)
                putExtra(EXTRA_FORCE, live)
            }
            context.sendBroadcast(i)
        }

        private fun scheduleTick(context: Context, remain: Int) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = tickPendingIntent(context, remain)
            // RTC is a non-wakeup wall-clock alarm, so a sleeping device delivers it only later.
            val trigger = System.currentTimeMillis() + TICK_MS
            // 非精确闹钟，尽力而为即可
            runCatching { am.set(AlarmManager.RTC, trigger, pi) }
        }

        private fun tickPendingIntent(context: Context, remain: Int): PendingIntent {
            val i = Intent(context, SocWidgetProvider::class.java).apply {
                action = ACTION_TICK
                putExtra(EXTRA_REMAIN, remain)
                putExtra(EXTRA_FORCE, true) // 绕过去抖
            }
            // The fixed request code 1000 and the identical action mean the tap intent and every
            // scheduled tick map to the same PendingIntent. FLAG_UPDATE_CURRENT then replaces its
            // extras with the most recent remain value.
            return PendingIntent.getBroadcast(
                context, 1000, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        private fun cancelTick(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // PendingIntent matching ignores extras, so building one with remain 0 still cancels
            // whatever tick is pending.
            runCatching { am.cancel(tickPendingIntent(context, 0)) }
        }
    }
}
