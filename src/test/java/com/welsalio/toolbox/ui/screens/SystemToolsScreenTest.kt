/*
 * Tests the system-tools screen: removing and restoring components by package, cleaning the Doze
 * whitelist, setting the display refresh rate, and locking the walt nodes. device() seeds the
 * package list with UIDs, a whitelist of type,package,uid lines and the supported rates, and
 * creates the module config folder. show() opens the tool and waits for the Doze section.
 * confirm() presses the dialog button most actions require. The last test starts the app before
 * refusing root, so every section reports its own su error.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.welsalio.toolbox.testing.AppRule
import com.welsalio.toolbox.testing.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission.OWNER_WRITE

@RunWith(RobolectricTestRunner::class)
class SystemToolsScreenTest {
    @get:Rule val rule = AppRule()

    /**
     * Format template for a walt node: the policy number, then the node name.
     */
    private val walt = "/sys/devices/system/cpu/cpufreq/policy%d/walt/%s"
    private val config = "/data/adb/modules/sched_optimizer/config"

    @Before fun device() {
        TestDevice.reset()
            .put("/android/packages", "com.xiaomi.joyose 10050\ncom.miui.analytics 10051\ncom.miui.gallery 10090\n")
            .put("/android/deviceidle.whitelist", "system,com.android.shell,2000\nuser,com.miui.gallery,10090\nuser,com.tencent.mm,10234\n")
            .put("/android/display.rates", "60.000004 90.0 120.00001")
        // Created up front; the refresh-rate and walt tests read files back from this folder.
        TestDevice.file(config).mkdirs()
    }

    private fun show() {
        rule.openTool("系统工具")
        waitFor("Doze 白名单")
    }

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitFor(text, substring)

    private fun confirm() = rule.onNodeWithText("确认").performClick()

    private fun packages() = TestDevice.file("/android/packages").readText()

    @Test fun removesAndRestoresAComponent() {
        show()
        // The first delete button belongs to the first seeded component, com.xiaomi.joyose, which
        // the assert below checks is gone.
        rule.onAllNodesWithText("删除")[0].performScrollTo().performClick()
        confirm()
        waitFor("删除成功")
        assertFalse(packages().contains("com.xiaomi.joyose"))
        // Once re-read, Joyose is the first of three components offered for restore.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("恢复").fetchSemanticsNodes().size == 3 }
        rule.onAllNodesWithText("恢复")[0].performScrollTo().performClick()
        confirm()
        waitFor("恢复成功")
        // Restoring puts the package back with its original UID 10050.
        assertTrue(packages().contains("com.xiaomi.joyose 10050"))
    }

    @Test fun restoringAComponentTheDeviceLacksShowsTheError() {
        show()
        // com.mobiletools.systemhelper, the first one offered for restore, is not on the device at all.
        rule.onAllNodesWithText("恢复")[0].performScrollTo().performClick()
        confirm()
        // The package manager's failure reaches the screen as "exit=1:" followed by its exception
        // text.
        waitFor("操作失败：exit=1: android.content.pm.PackageManager\$NameNotFoundException: Package com.mobiletools.systemhelper doesn't exist")
    }

    @Test fun cleansTheManagedDozeWhitelist() {
        show()
        // Of the three whitelist entries, only the user entry with UID 10090 matches the managed
        // list.
        waitFor("当前命中 1 个", substring = true)
        rule.onNodeWithText("清理 Doze 白名单").performScrollTo().performClick()
        confirm()
        waitFor("本次移除 1 个 Doze 白名单")
        waitFor("当前命中 0 个", substring = true)
        // The system entry and the unmatched user entry stay, in their original order.
        assertEquals("system,com.android.shell,2000\nuser,com.tencent.mm,10234\n", TestDevice.file("/android/deviceidle.whitelist").readText())
    }

    @Test fun setsTheRefreshRateAndChecksItBack() {
        show()
        // The rate buttons sit in their own horizontal scroller; scrolling the card below them into
        // view scrolls the page to them.
        rule.onNodeWithText("官调屏蔽（WALT 444 锁）").performScrollTo()
        rule.onNodeWithText("90 Hz").performClick()
        waitFor("确认切换刷新率")
        confirm()
        waitFor("已生效：90 Hz")
        waitFor("当前 90 Hz", substring = true)
        // Every one of the four settings keys must hold the new rate.
        for (s in listOf("secure/miui_refresh_rate", "system/peak_refresh_rate", "system/user_refresh_rate", "global/user_preferred_refresh_rate")) {
            assertEquals(s, "90\n", TestDevice.file("/android/settings/$s").readText())
        }
        // The display mode file receives one line ending in the chosen rate.
        assertEquals("1280 2772 90\n", TestDevice.file("/android/display.mode").readText())
        // The rate is also kept in the module config folder.
        assertEquals("90\n", TestDevice.file("$config/display_refresh.conf").readText())
    }

    @Test fun locksAndUnlocksWalt() {
        // Nodes under two policies, 0 and 6, give the 3 in the "0/3" and "3/3" counts.
        val nodes = listOf(walt.format(0, "boost"), walt.format(0, "adaptive_low_freq"), walt.format(6, "target_loads"))
        nodes.forEach { TestDevice.put(it, "1400000") }
        // True for each node whose owner-write bit is set.
        fun writable() = nodes.map { OWNER_WRITE in Files.getPosixFilePermissions(TestDevice.file(it).toPath()) }
        show()
        waitFor("未屏蔽（0/3）")
        rule.onNodeWithText("屏蔽官调").performScrollTo().performClick()
        waitFor("已屏蔽官调")
        waitFor("已屏蔽（3/3）")
        // Locking clears owner write on all three nodes.
        assertEquals(listOf(false, false, false), writable())
        // adaptive_low_freq is set to 0 while locked.
        assertEquals("0\n", TestDevice.file(nodes[1]).readText())
        rule.onNodeWithText("解除屏蔽").performScrollTo().performClick()
        confirm()
        waitFor("已解除官调屏蔽")
        // Unlocking restores owner write, and walt_lock_off is left as a marker in the config
        // folder.
        assertEquals(listOf(true, true, true), writable())
        assertTrue(TestDevice.file("$config/walt_lock_off").exists())
    }

    @Test fun withoutWaltNodesTheLockIsNotOffered() {
        show()
        // No walt nodes were seeded, so the screen reports they do not exist.
        waitFor("walt 未启用（节点不存在）")
        rule.onNodeWithText("屏蔽官调").assertIsNotEnabled()
    }

    @Test fun refusedRootShowsEachReadError() {
        // Root is refused once the app has started with it.
        rule.start()
        waitFor("工具")
        TestDevice.denyRoot()
        show()
        // The component and whitelist errors share one line, joined by "；".
        waitFor("读取系统组件失败：exit=1: su: Permission denied；读取 Doze 白名单失败：exit=1: su: Permission denied")
        rule.onNodeWithText("读取系统刷新率失败：exit=1: su: Permission denied").assertExists()
        rule.onNodeWithText("检测失败：exit=1: su: Permission denied").assertExists()
    }
}
