/*
 * Tests the WiFi screen against a device holding the module's JSON config, a log, a WiFi status
 * file and a sample script. Each test opens the screen with show, acts through text-labelled
 * buttons and fields, and then checks the files. It reads back the config through conf, reads the
 * log, and checks the daemon through the pid file plus /proc. Fields are found by their current
 * text, so the values in confText decide which field each test edits.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.welsalio.toolbox.data.source.WifiController
import com.welsalio.toolbox.testing.AppRule
import com.welsalio.toolbox.testing.TestDevice
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WifiScreenTest {
    @get:Rule val rule = AppRule()
    private val confPath = "/data/adb/modules/wifi_switcher/wifi_switcher.conf"
    /**
     * The refused-save test compares the file byte for byte with this text. scan_interval 120 must
     * stay the only editable field showing "120", or field("120") matches several nodes and fails.
     */
    private val confText = """{"enabled":true,"scan_interval":120,"rssi_threshold":-70,"weak_signal_enabled":true,""" +
        """"weak_signal_threshold":-80,"screen_off_skip":false,"networks":[{"ssid":"HomeNet","priority":2,"min_rssi":-70}]}"""
    private val pidFile = TestDevice.file("/data/local/tmp/wifi_switcher.pid")
    private val log = TestDevice.file("/data/local/tmp/wifi_switcher.log")

    @Before fun device() {
        // The status test expects the SSID and rssi shown on screen to come from /android/wifi,
        // that is CafeNet and -61 dBm.
        TestDevice.reset()
            .put("/data/adb/modules/wifi_switcher/module.prop", "id=wifi_switcher")
            .put(confPath, confText)
            .put("/data/local/tmp/wifi_switcher.log", "旧日志\n")
            .put("/android/wifi", "enabled=1\nssid=CafeNet\nrssi=-61\n")
            .sample("/data/adb/modules/wifi_switcher/wifi_switcher.sh")
    }

    /** The stand-in daemon ends once its pid file is gone. */
    @After fun clear() { TestDevice.reset() }

    private fun show() {
        rule.openTool("WiFi 优选")
        // substring = true lets the heading match in both daemon states, "WiFi 守护运行中" and "WiFi
        // 守护未运行".
        rule.waitFor("WiFi 守护", substring = true)
    }

    /**
     * Scrolls first because the button may be below the visible part of the screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Matches an editable node by its current text, and exactly one node must match.
     */
    private fun field(text: String) = rule.onNode(hasSetTextAction() and hasText(text)).performScrollTo()

    private fun waitForText(text: String) = rule.waitFor(text)

    private fun conf() = JSONObject(TestDevice.file(confPath).readText())

    private fun daemonAlive(): Boolean {
        val pid = pidFile.takeIf { it.exists() }?.readText()?.trim() ?: return false
        // Unlike the other paths, /proc is read with a plain File and not TestDevice.file. The pid
        // must therefore name a process on the machine running the tests whose command line
        // contains wifi_switcher.sh. A missing pid file gives false.
        return File("/proc/$pid/cmdline").let { it.exists() && it.readText().contains("wifi_switcher.sh") }
    }

    @Test fun statusShowsDaemonSsidAndLogThenStopEndsDaemon() {
        // The daemon is started and finished before show, so the screen opens in the running
        // state.
        runBlocking { WifiController.startDaemon() }
        show()
        rule.onNodeWithText("WiFi 守护运行中").assertExists()
        rule.onNodeWithText("CafeNet").assertExists()
        rule.onNodeWithText("-61 dBm").assertExists()
        rule.onNodeWithText("守护启动").assertExists()
        click("停止")
        waitForText("已停止")
        // Stop must both end the process and delete the pid file; each is checked on its own.
        assertFalse(daemonAlive())
        assertFalse(pidFile.exists())
    }

    @Test fun startRunsDaemon() {
        show()
        rule.onNodeWithText("WiFi 守护未运行").assertExists()
        click("启动")
        waitForText("已启动")
        assertTrue(daemonAlive())
    }

    @Test fun globalSaveWritesConfigAndRestartsDaemon() {
        show()
        // 60 lies inside the 10~300 range named in the refusal message, so the save goes through.
        field("120").performTextReplacement("60")
        click("保存配置")
        waitForText("已保存并重启 WiFi 守护")
        assertEquals(60, conf().getInt("scan_interval"))
        assertTrue(daemonAlive())
    }

    @Test fun networksAddedEditedAndRemovedAreSaved() {
        show()
        field("SSID").performTextReplacement("Office")
        click("添加")
        // Office is added after HomeNet, so the first "删除" belongs to HomeNet.
        rule.onAllNodesWithText("删除")[0].performScrollTo().performClick() // HomeNet
        // Once HomeNet is gone, Office's default priority 1 must be the only field showing "1".
        field("1").performTextReplacement("5") // Office's priority
        click("保存名单")
        waitForText("已保存并重启 WiFi 守护")
        val nets = conf().getJSONArray("networks")
        assertEquals(1, nets.length())
        // The expected object shows Office kept the default min_rssi of -70 and only the priority
        // changed. toString output depends on key order, so the keys must be written in this
        // order.
        assertEquals("""{"ssid":"Office","priority":5,"min_rssi":-70}""", nets.getJSONObject(0).toString())
    }

    @Test fun scanOnceRunsTheScriptOnce() {
        show()
        click("立即扫描一次")
        waitForText("已完成 WiFi 单次扫描")
        assertTrue(log.readText().contains("单次扫描完成"))
        // A single scan leaves no pid file behind, unlike start.
        assertFalse(pidFile.exists())
    }

    @Test fun scanIntervalOutOfRangeIsRefusedAndNothingWritten() {
        show()
        // 5 is below the minimum of 10, so saving must be refused with the range message.
        field("120").performTextReplacement("5")
        click("保存配置")
        waitForText("扫描间隔需 10~300 秒")
        assertEquals(confText, TestDevice.file(confPath).readText())
    }
}
