/*
 * Tests SocWidgetProvider through Robolectric's AppWidgetManager shadow. createWidget runs an
 * update, and text reads a TextView from the view the shadow renders for that widget. The setup
 * fixes the memory figures and stores a CPU baseline. Temperature, tier and CPU are then checked
 * against files written through TestDevice, both with root and with root refused.
 */
package com.welsalio.toolbox.widget

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.welsalio.toolbox.R
import com.welsalio.toolbox.testing.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SocWidgetProviderTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val conf = "/data/adb/modules/sched_optimizer/config"

    @Before fun device() {
        TestDevice.reset()
        // 8 GB of memory with 2 GB free, and a stored /proc/stat baseline so the CPU shows a load.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 2L shl 30 })
        // commit writes synchronously, so the baseline is stored before createWidget's update
        // reads "widget_state".
        app.getSharedPreferences("widget_state", Context.MODE_PRIVATE).edit()
            .putLong("cpu_total", 1).putLong("cpu_idle", 0).commit()
    }

    private fun text(id: Int, viewId: Int) =
        widgets.getViewFor(id)!!.findViewById<TextView>(viewId)!!.text.toString()

    @Test fun updateShowsTheDeviceFiguresAndATapRefreshesThem() {
        TestDevice
            .put("/sys/class/thermal/thermal_zone0/type", "cpu-1-0").put("/sys/class/thermal/thermal_zone0/temp", "48500")
            .put("/sys/class/thermal/thermal_zone1/type", "battery").put("/sys/class/thermal/thermal_zone1/temp", "61000")
            .put("$conf/scene_freqs.conf", "system=-1,-1,-1,-1\nsystem_hispeed_percent=100\n")
            .put("$conf/walt_system.conf", "policy0.up_rate_limit_us=0\npolicy6.up_rate_limit_us=0\n" +
                "policy0.down_rate_limit_us=250000\npolicy6.down_rate_limit_us=250000\n" +
                "policy0.hispeed_load=50\npolicy6.hispeed_load=60\n")
        val id = widgets.createWidget(SocWidgetProvider::class.java, R.layout.widget_soc)

        // The CPU figure depends on live readings, so only its shape (digits then %) is checked.
        assertTrue(text(id, R.id.val_cpu).matches(Regex("\\d+%")))
        // 8 GB total with 2 GB free leaves 6 GB used, and 6 / 8 gives 75%.
        assertEquals("75%", text(id, R.id.val_mem))
        // The cpu-1-0 zone reads 48500, which is shown as 48.5℃. The battery zone's 61000 is not
        // shown, so the value comes from the CPU zone and not from the hottest zone.
        assertEquals("48.5℃", text(id, R.id.val_temp))
        // The tier label comes from the sched_optimizer config files written above.
        assertEquals("极速", text(id, R.id.val_tier))

        // After the temperature file changes, a tap on widget_root followed by idling the main
        // looper must redraw the widget. 52000 is shown as 52.0℃, keeping one decimal even when it
        // is zero.
        TestDevice.put("/sys/class/thermal/thermal_zone0/temp", "52000")
        widgets.getViewFor(id)!!.findViewById<android.view.View>(R.id.widget_root)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("52.0℃", text(id, R.id.val_temp))
        // The two live refreshes left come from an alarm, not from a wait inside the broadcast.
        val tick = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()!!
        // The scheduled alarm's intent carries EXTRA_REMAIN 2, the number of refreshes left after
        // the tap.
        assertEquals(2, shadowOf(tick.operation).savedIntent.getIntExtra(SocWidgetProvider.EXTRA_REMAIN, 0))
    }

    @Test fun refusedSuShowsThePlaceholder() {
        TestDevice.put("/sys/class/thermal/thermal_zone0/type", "cpu-1-0")
            .put("/sys/class/thermal/thermal_zone0/temp", "48500").denyRoot()
        val id = widgets.createWidget(SocWidgetProvider::class.java, R.layout.widget_soc)

        // With su refused, the CPU, temperature and tier values show "—". Memory still shows 75%
        // because it comes from the ActivityManager figures set in device().
        assertEquals("—", text(id, R.id.val_cpu))
        assertEquals("—", text(id, R.id.val_temp))
        assertEquals("—", text(id, R.id.val_tier))
        assertEquals("75%", text(id, R.id.val_mem))
    }
}
