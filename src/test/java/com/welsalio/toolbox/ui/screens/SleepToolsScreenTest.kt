/*
 * Covers the sleep power-saving screen, which reads sleep_governor.conf from the module's config
 * folder and saves to it and to the matching webroot copy. device() seeds module.prop and both
 * copies with the same four settings, and show() waits for the saved start time before any test
 * acts. The tests check the loaded values, a saved change, a rejected time, and a missing config.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.welsalio.toolbox.testing.AppRule
import com.welsalio.toolbox.testing.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SleepToolsScreenTest {
    @get:Rule val rule = AppRule()

    private val conf = "/data/adb/modules/sched_optimizer/config/sleep_governor.conf"
    private val webroot = "/data/adb/modules/sched_optimizer/webroot/sleep_governor.conf"
    /**
     * Enabled, with start 23:30, end 06:45 and a 15-minute screen-off delay; show() and the tests
     * look these values up by their text.
     */
    private val saved = "sleep_enable=1\nsleep_start=23:30\nsleep_end=06:45\nsleep_screen_off_min=15\n"

    @Before fun device() {
        // Both copies start equal, so any later difference comes from the save.
        TestDevice.reset().put("/data/adb/modules/sched_optimizer/module.prop", "id=sched_optimizer").put(conf, saved).put(webroot, saved)
    }

    private fun show() {
        rule.openTool("睡眠省电")
        // The start time appearing means the config has been read into the fields.
        waitFor("23:30")
    }

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitFor(text, substring)

    @Test fun showsTheSavedSettings() {
        show()
        rule.onNodeWithText("06:45").assertExists()
        rule.onNodeWithText("15 分钟").assertExists()
    }

    @Test fun savedChangeGoesToConfigAndWebrootCopy() {
        show()
        // Replaces the start-time field's text; 22:15 is a valid HH:MM value.
        rule.onNodeWithText("23:30").performTextReplacement("22:15")
        rule.onNodeWithText("保存配置").performScrollTo().performClick()
        waitFor("保存成功，约 5 秒后热更新")
        for (path in listOf(conf, webroot)) {
            val text = TestDevice.file(path).readText()
            // Both files must carry the new start and keep sleep_enable unchanged.
            assertTrue(text, text.contains("sleep_start=22:15\n") && text.contains("sleep_enable=1\n"))
        }
    }

    @Test fun badTimeIsRefusedAndNothingWritten() {
        show()
        // 7:30 has a one-digit hour, so the HH:MM check rejects it.
        rule.onNodeWithText("06:45").performTextReplacement("7:30")
        rule.onNodeWithText("保存配置").performScrollTo().performClick()
        waitFor("保存失败：时间必须为 HH:MM 格式")
        // A rejected save leaves the config exactly as seeded.
        assertEquals(saved, TestDevice.file(conf).readText())
    }

    @Test fun missingConfigShowsTheReadError() {
        // Only the config copy is deleted; the webroot copy alone does not keep the read from
        // failing.
        TestDevice.file(conf).delete()
        rule.openTool("睡眠省电")
        waitFor("读取睡眠配置失败：", substring = true)
        // Without a loaded config, no save button is offered.
        rule.onNodeWithText("保存配置").assertDoesNotExist()
    }
}
