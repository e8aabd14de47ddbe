/*
 * Drives the FPS recorder tool through the app UI. control.conf carries commands from the app to
 * the module, and webroot/status.json plus the records folder carry its output back. One test runs
 * the module's recorder script as a real process over the device folder, feeding it android/focus
 * and android/fps. The others write status and record files directly and wait through the
 * view-model's 8 s polls. The last test runs FpsOverlayService by hand through Robolectric and
 * checks its foreground notification and window overlay.
 */
package com.welsalio.toolbox.ui.screens

import android.app.Application
import android.app.Notification
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.welsalio.toolbox.testing.AppRule
import com.welsalio.toolbox.testing.TestDevice
import com.welsalio.toolbox.ui.overlay.FpsOverlayService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FpsRecScreenTest {
    @get:Rule val rule = AppRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val mod = "/data/adb/modules/fps_recorder"
    private val control = "/data/fps_recorder/control.conf"
    private var recorder: Process? = null

    @Before fun device() {
        // Every test starts with control at MODE=idle.
        TestDevice.reset().put("$mod/module.prop", "id=fps_recorder").put(control, "MODE=idle\n")
    }

    @After fun stopRecorder() {
        recorder?.destroy()
    }

    /**
     * Views added through the window manager, where the overlay's pill appears.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    private fun status(json: String) = TestDevice.put("$mod/webroot/status.json", json)

    /**
     * Compares the whole file text, trailing newline included.
     */
    private fun controlIs(text: String) = rule.waitUntil(10_000) {
        TestDevice.file(control).let { it.exists() && it.readText() == text }
    }

    /** Waits through the view-model's polls until [text] shows. */
    private fun shown(text: String) = rule.waitUntil(30_000) {
        // Each miss runs one poll, so a later read can bring the text.
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty().also { if (!it) rule.poll() }
    }

    private fun host() = rule.openTool("帧率统计")

    @Test fun startAndStopWriteControlConfAndTheEndedRecordIsListed() {
        status("""{"mode":"idle","recording":false}""")
        TestDevice.put("/android/focus", "com.a.game/.MainActivity").put("/android/fps", "30\n45\n48\n")
        // TOOLBOX_DEVICE points the script at the same folder the app reads.
        recorder = ProcessBuilder("sh", "stubs/modules/fps_recorder/fps_recorder.sh")
            .apply { environment()["TOOLBOX_DEVICE"] = TestDevice.root.absolutePath }.start()
        host()
        shown("暂无记录，开始一次记录后会出现在这里")
        rule.onNodeWithText("● 开始记录").performScrollTo().performClick()
        // Start writes MODE=record, and stop writes MODE=monitor rather than idle.
        controlIs("MODE=record\n")
        shown("■ 停止记录")
        // The recorder takes a line of android/fps a second; stop once it has all three.
        rule.waitUntil(10_000) { TestDevice.file("$mod/webroot/status.json").readText().contains("\"samples\":3") }
        rule.onNodeWithText("■ 停止记录").performScrollTo().performClick()
        controlIs("MODE=monitor\n")
        shown("com.a.game")   // the foreground app
        rule.onNodeWithText("41 FPS").assertExists()   // (30 + 45 + 48) / 3
        rule.onNodeWithText("· 3 样本", substring = true).assertExists()
    }

    @Test fun listShowsTheDeviceRecordsAndAStaleMonitorIsReset() {
        // Monitor mode with no recording is what the screen writes back to MODE=idle, as the final
        // controlIs checks.
        status("""{"mode":"monitor","recording":false}""").put(control, "MODE=monitor\n")
        TestDevice.put("/data/fps_recorder/records/1700000000_com.a.game.jsonl",
            """{"type":"meta"}""" + "\n" + """{"type":"summary","duration":125,"samples":125,"avg_fps":57.6}""")
        TestDevice.put("/data/fps_recorder/records/1700000500_com.b.video.jsonl", """{"type":"meta"}""")
        host()
        shown("com.a.game")
        // 57.6 shows as 57, so the figure is cut, not rounded.
        rule.onNodeWithText("57 FPS").assertExists()
        // 125 s shows as 2 minutes 5 seconds.
        rule.onNodeWithText("2分5秒 · 125 样本", substring = true).assertExists()
        rule.onNodeWithText("com.b.video").assertExists()
        // The second record has only a meta line, so it shows no figures.
        rule.onNodeWithText("无数据").assertExists()
        controlIs("MODE=idle\n")
    }

    @Test fun reportShowsTheFiguresComputedFromItsRecord() {
        val file = "/data/fps_recorder/records/1700000000_com.a.game.jsonl"
        TestDevice.put(file, listOf(
            """{"type":"meta","pkg":"com.a.game"}""",
            """{"t":10,"fps":60,"pow_w":4,"temp_c":40}""",
            """{"t":11,"fps":25,"pow_w":6,"temp_c":44}""",
            """{"type":"summary","duration":2,"avg_fps":45,"min_fps":29,"avg_temp_c":42,"max_temp_c":44}""",
        ).joinToString("\n"))
        host()
        shown("com.a.game")
        rule.onNodeWithText("com.a.game").performScrollTo().performClick()
        shown("平均功耗")
        // 1% Low from the slowest frame (40 ms), power from the samples: mean 5.0, max 6.0, min 4.0.
        rule.onNodeWithText("45").assertExists()
        rule.onNodeWithText("25").assertExists()
        rule.onNodeWithText("42.0").assertExists()
        rule.onNodeWithText("5.0").assertExists()
        rule.onNodeWithText("6.0").assertExists()
        rule.onNodeWithText("4.0").assertExists()
    }

    @Test fun overlayStartsInTheForegroundShowsTheLiveFpsAndStops() {
        // Grants overlay permission before the toggle is used.
        ShadowSettings.setCanDrawOverlays(true)
        status("""{"mode":"idle","recording":false,"fps":57.4}""")
        host()
        shown("开启悬浮窗")
        rule.onNodeWithText("开启悬浮窗").performClick()
        // Robolectric records started services without running them, so the test builds the
        // service from the captured intent.
        val intent = shadowOf(app).nextStartedService
        assertEquals(FpsOverlayService::class.java.name, intent.component?.className)
        controlIs("MODE=monitor\n")

        // create and startCommand run the service's start, which puts it in the foreground with
        // the checked notification.
        val service = Robolectric.buildService(FpsOverlayService::class.java, intent).create().startCommand(0, 1)
        assertTrue(FpsOverlayService.isRunning())
        val n = shadowOf(service.get()).lastForegroundNotification
        assertEquals("帧率悬浮窗", n.extras.getString(Notification.EXTRA_TITLE))
        val pill = overlays().filterIsInstance<TextView>().single()
        // Idling the main looper lets the service's updates reach the pill; 57.4 from status.json
        // shows as 57 FPS.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            pill.text == "57 FPS"
        }

        rule.onNodeWithText("关闭悬浮窗").performClick()
        // The toggle only asks for a stop, so destroy is called by hand before checking isRunning
        // and that the pill was removed.
        assertEquals(FpsOverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertFalse(FpsOverlayService.isRunning())
        assertTrue(overlays().none { it is TextView })
    }
}
