/*
 * Checks the privacy-blocking screen's two ways of blocking hosts: a generated hosts module under
 * /data/adb/modules, and extra rules written into a YAML config whose service is restarted by a
 * start script. Each test starts from an empty TestDevice. Only writesAndRestoresAdGuardHomeRules
 * seeds the YAML and the script, so the other tests see them as missing.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrivacyRulesScreenTest {
    @get:Rule val rule = AppRule()

    private val yaml = "/data/adb/adguardhome/data/AdGuardHome.yaml"
    private val startLog = "/data/adb/adguardhome/start.log"
    /**
     * One existing user rule, followed by a blank line before the filtering block; the write must
     * keep both the rule and the following section.
     */
    private val original = "dns:\n  port: 53\nuser_rules:\n  - '||ads.example.com^'\n\nfiltering:\n  enabled: true\n"

    @Before fun device() {
        TestDevice.reset()
    }

    private fun show() = rule.openTool("隐私拦截")

    private fun waitFor(text: String) = rule.waitFor(text)

    /**
     * Waits until no placeholder node remains, meaning every read on the screen has finished.
     */
    private fun waitRead() = rule.waitUntil(15_000) {
        rule.onAllNodesWithText("读取中…").fetchSemanticsNodes().isEmpty()
    }

    @Test fun installsAndRevertsTheHostsModule() {
        show()
        waitRead()
        // The button lies below the fold, so it is scrolled into view before the click.
        rule.onNodeWithText("安装 hosts 规则").performScrollTo().performClick()
        waitFor("已生成模块，重启后生效")
        waitFor("已启用")
        val hosts = TestDevice.file("/data/adb/modules/toolbox_privacy_hosts/system/etc/hosts").readText()
        // Passes the whole file as the message so a failure shows what was actually generated.
        assertTrue(hosts, hosts.contains("0.0.0.0 api.sec.miui.com\n"))
        rule.onNodeWithText("停用拦截规则").performScrollTo().performClick()
        waitFor("已卸载 hosts 模块")
        // Reverting removes the whole module directory, not just the hosts file.
        assertFalse(TestDevice.file("/data/adb/modules/toolbox_privacy_hosts").exists())
    }

    @Test fun writesAndRestoresAdGuardHomeRules() {
        TestDevice.put(yaml, original)
        // Copied from the stubs folder relative to the working directory; judging by the asserts
        // below, each restart adds one line to start.log.
        File("stubs/modules/adguardhome/scripts/start.sh")
            .copyTo(TestDevice.file("/data/adb/modules/adguardhome/scripts/start.sh"))
        show()
        waitFor("已安装")
        rule.onNodeWithText("写入 AdGuard Home 规则").performScrollTo().performClick()
        waitFor("已写入 AdGuardHome 并重启，立即生效")
        waitFor("已写入")
        val written = TestDevice.file(yaml).readText()
        // The new rule goes right after the existing entry, inside user_rules.
        assertTrue(written, written.contains("user_rules:\n  - '||ads.example.com^'\n  - '||dm.wo.com.cn^'\n"))
        // The assertion expects the text to end right at "enabled: true", so the section after
        // user_rules is kept in place.
        assertTrue(written, written.endsWith("\nfiltering:\n  enabled: true"))
        // The backup holds the config as it was before the first write.
        assertEquals(original, TestDevice.file("$yaml.bak_toolbox").readText())
        // One write, one restart, one log line.
        assertEquals(1, TestDevice.file(startLog).readLines().size)
        // Writing again keeps the backup of the original config.
        rule.onNodeWithText("写入 AdGuard Home 规则").performScrollTo().performClick()
        // The revert button is enabled again only when the second write has finished.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("停用拦截规则") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The second write must not overwrite the backup with already-edited text.
        assertEquals(original, TestDevice.file("$yaml.bak_toolbox").readText())

        rule.onNodeWithText("停用拦截规则").performScrollTo().performClick()
        waitFor("已还原 AdGuardHome 配置并重启")
        // Reverting restores the backup byte for byte.
        assertEquals(original, TestDevice.file(yaml).readText())
        // Three lines: two writes and one revert, each restarting once.
        assertEquals(3, TestDevice.file(startLog).readLines().size)
    }

    @Test fun withoutAdGuardHomeNothingToWriteOrRevert() {
        show()
        waitRead()
        // A missing config counts as "not installed", not as a read failure.
        rule.onAllNodesWithText("读取失败", substring = true).assertCountEquals(0)
        rule.onNodeWithText("写入 AdGuard Home 规则").assertIsNotEnabled()
        rule.onNodeWithText("停用拦截规则").performScrollTo().performClick()
        // With no module and no YAML, reverting only reports that there is nothing to turn off.
        waitFor("没有需要停用的规则")
    }
}
