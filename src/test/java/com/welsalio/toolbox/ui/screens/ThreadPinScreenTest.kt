/*
 * Tests the thread-pinning screen, which stores rules in thread_pin.conf and mirrors them to the
 * webroot copy. device() registers this JVM's own pid as the game's process and installs a package
 * labelled Game, so the picker lists it and the running-threads read finds real thread names. The
 * first test picks the app, a thread and a core, then saves. The second starts from two saved
 * rules and deletes one. Both check that the two files end up identical.
 */
package com.welsalio.toolbox.ui.screens

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.welsalio.toolbox.testing.AppRule
import com.welsalio.toolbox.testing.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThreadPinScreenTest {
    @get:Rule val rule = AppRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val conf = "/data/adb/modules/sched_optimizer/config/thread_pin.conf"
    private val webroot = "/data/adb/modules/sched_optimizer/webroot/thread_pin.conf"

    @Before fun device() {
        // The picked app runs as this JVM, so /proc/<pid>/task/*/comm gives real thread names.
        TestDevice.reset()
            .put("/data/adb/modules/sched_optimizer/module.prop", "id=sched_optimizer")
            .put(conf, "# 线程锁定\n")
            .put(webroot, "")
            .put("/android/processes/${ProcessHandle.current().pid()}", "10123 1.0 204800 com.example.game")
        // Installed with the label "Game" so the picker and the rule list show it by name.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.game"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.game"; nonLocalizedLabel = "Game" }
        })
    }

    private fun waitForText(text: String) = rule.waitFor(text, substring = true)

    private fun conf() = TestDevice.file(conf).readText()

    @Test fun pickedAppsRunningThreadIsPinnedAndItsBindingShown() {
        rule.openTool("线程锁定")
        rule.onNodeWithText("选择应用").performScrollTo().performClick()
        waitForText("Game")
        rule.onNodeWithText("Game").performClick()
        // An app without a thread name or a core is no rule yet.
        rule.onNodeWithText("保存规则").performScrollTo().assertIsNotEnabled()

        rule.onNodeWithText("读取运行线程").performScrollTo().performClick()
        // The JVM's DefaultDispatcher threads appear as DefaultDispatch, because Linux keeps at
        // most 15 characters of a thread's comm.
        waitForText("DefaultDispatch")
        // Several threads can match; the first one is enough to fill in the rule.
        rule.onAllNodesWithText("DefaultDispatch", substring = true)[0].performScrollTo().performClick()
        rule.onNodeWithText("CPU0", substring = true).performScrollTo().performClick()
        // With a thread and a core chosen, the save button must now be enabled.
        rule.onNodeWithText("保存规则").performScrollTo().assertIsEnabled().performClick()

        waitForText("已保存规则")
        // The header comment is rewritten, and the rule line reads package|thread|cores|mode, with
        // bind as the mode here.
        assertEquals("# 线程锁定：package|thread_name|cpu_list（线程名留空=全部线程）\ncom.example.game|DefaultDispatch|0|bind\n", conf())
        // The webroot copy must match the config exactly.
        assertEquals(conf(), TestDevice.file(webroot).readText())
        // The in-effect list: this JVM's DefaultDispatch threads with their allowed cores.
        waitForText("DefaultDispatch (")
        rule.onNodeWithText("当前生效").assertExists()
    }

    @Test fun deletingARuleRewritesBothCopies() {
        // One rule for the installed game (exclusive mode on cores 6,7), and one for a package
        // that is not installed and has an empty thread name.
        TestDevice.put(conf, "com.example.game|RenderThread|6,7|exclusive\ncom.other.app||1|bind\n")
        rule.openTool("线程锁定")
        // Two apps with one rule each.
        waitForText("2 个应用 · 2 条")
        // An uninstalled package is listed by its package name.
        rule.onNodeWithText("应用未安装 · com.other.app").assertExists()
        rule.onNodeWithText("Game").performScrollTo().performClick()
        // Opening Game shows its rule: thread, cores and mode.
        rule.onNodeWithText("RenderThread · CPU 6,7 · 独占").assertExists()
        rule.onNodeWithText("删除").performScrollTo().performClick()

        waitForText("已删除规则")
        // Only the other app's rule is left, under the rewritten header.
        assertEquals("# 线程锁定：package|thread_name|cpu_list（线程名留空=全部线程）\ncom.other.app||1|bind\n", conf())
        assertEquals(conf(), TestDevice.file(webroot).readText())
        rule.onNodeWithText("RenderThread", substring = true).assertDoesNotExist()
    }
}
