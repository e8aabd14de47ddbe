/*
 * Drives the brightness tool through the app UI against a module whose daemon script is copied
 * from the sample device. config.conf keeps FLOOR on a 0–255 scale while the field shows a
 * percent, so the tests check both the written file and the shown value. They also check that
 * start and save create .hup. Start and stop are checked against a real process found through the
 * pid file.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.welsalio.toolbox.data.source.BrightnessController
import com.welsalio.toolbox.testing.AppRule
import com.welsalio.toolbox.testing.TestDevice
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BrightnessScreenTest {
    @get:Rule val rule = AppRule()
    private val conf = TestDevice.file("/data/brightness_floor/config.conf")
    private val pidFile = TestDevice.file("/data/local/tmp/brightness_floor.pid")

    @Before fun device() {
        // FLOOR=31 is what the field reads, and the old log line is what show waits on.
        TestDevice.reset()
            .put("/data/adb/modules/brightness_floor/module.prop", "id=brightness_floor")
            .put("/data/brightness_floor/config.conf", "FLOOR=31\n")
            .put("/data/local/tmp/brightness_floor.log", "旧日志\n")
            .sample("/data/adb/modules/brightness_floor/brightness_floor.sh")
    }

    /** The stand-in daemon ends once its pid file is gone. */
    @After fun clear() { TestDevice.reset() }

    private fun show() {
        rule.openTool("亮度优化")
        // The log shows once the module's state has been read; the field takes its floor then.
        rule.waitFor("旧日志", substring = true)
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun waitForText(text: String) = rule.waitFor(text)

    /**
     * Reads the real /proc rather than the device folder, because the daemon runs as a process of
     * the machine; an empty cmdline counts as ended.
     */
    private fun alive(pid: String) = File("/proc/$pid/cmdline").let { it.exists() && it.readText().isNotEmpty() }

    @Test fun startWritesConfigStartsDaemonAndShowsItsStatus() {
        show()
        // 31 of 255 is about 12.2%, shown as 12.
        rule.onNode(hasSetTextAction()).assertTextContains("12") // FLOOR=31 from config.conf, no status.json yet
        click("启动守护")
        waitForText("守护已启动")
        // Starting the daemon leaves the floor file unchanged.
        assertEquals("FLOOR=31\n", conf.readText())
        assertTrue(TestDevice.file("/data/brightness_floor/.hup").exists())
        val pid = pidFile.readText().trim()
        // cmdline separates arguments with NUL bytes, which are replaced with spaces before
        // matching.
        assertTrue(File("/proc/$pid/cmdline").readText().replace('\u0000', ' ').contains("brightness_floor.sh --daemon --floor 31"))
        // poll lets the next 8 s read pick up the daemon's status and log.
        rule.poll()
        waitForText("守护运行中")
        rule.onNodeWithText("守护启动 floor=31").assertExists()
    }

    @Test fun stopEndsThePidsProcess() {
        // The daemon is started directly, without the UI, so the screen opens on a running daemon
        // once status.json appears.
        runBlocking { BrightnessController.startDaemon(31) }
        rule.waitUntil(10_000) { TestDevice.file("/data/brightness_floor/status.json").exists() }
        val pid = pidFile.readText().trim()
        show()
        rule.waitFor("停止守护")
        click("停止守护")
        waitForText("守护已停止")
        rule.waitUntil(5_000) { !alive(pid) }
        // The stopped daemon leaves a status of running false.
        assertEquals("{\"running\":false}", TestDevice.file("/data/brightness_floor/status.json").readText().trim())
    }

    @Test fun saveWritesFloorAndHup() {
        show()
        rule.onNode(hasSetTextAction()).performTextReplacement("20")
        click("保存配置")
        waitForText("已保存，实时生效")
        // 20% of 255 is 51.
        assertEquals("FLOOR=51\n", conf.readText())
        assertTrue(TestDevice.file("/data/brightness_floor/.hup").exists())
    }

    @Test fun floorAboveFiftyPercentIsCutToFifty() {
        show()
        rule.onNode(hasSetTextAction()).performTextReplacement("80")
        click("保存配置")
        waitForText("已保存，实时生效")
        rule.onNode(hasSetTextAction()).assertTextContains("50")
        // 80 is capped to 50, and 50% of 255 is 127.5, written as 128.
        assertEquals("FLOOR=128\n", conf.readText())
    }
}
