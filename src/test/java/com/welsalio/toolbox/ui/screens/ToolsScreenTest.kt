/*
 * Robolectric UI tests for the tools list and the web pages it opens. Each test starts from a
 * TestDevice holding only two module.prop files, launches the app through AppRule, and moves
 * around by clicking visible text. It then asserts which entries are listed, their vertical order,
 * and how each WebView page is wired. Pages open through openPage, which waits for a WebView to
 * appear in the window. The bridge checks read the JavaScript interface registered as "ksu" from
 * Robolectric's WebView shadow.
 */
package com.welsalio.toolbox.ui.screens

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import com.welsalio.toolbox.testing.AppRule
import com.welsalio.toolbox.testing.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToolsScreenTest {
    @get:Rule val rule = AppRule()

    @Before fun device() {
        // reset runs first so files from earlier tests do not carry over. The entry test asserts
        // which tools are present and absent for exactly these two modules, so adding a module
        // here changes what it must expect.
        TestDevice.reset()
            .put("/data/adb/modules/hyperos_charge_optimization/module.prop", "id=hyperos_charge_optimization")
            .put("/data/adb/modules/sched_optimizer/module.prop", "id=sched_optimizer")
    }

    /**
     * Depth-first search: a WebView returns itself, a ViewGroup returns the first match among its
     * children in child order, and any other view gives null.
     */
    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }

    private fun webView() = rule.activity.window.decorView.findWebView()!!

    private fun openPage(title: String) {
        rule.openTool(title)
        // The page is attached some time after the click, so this polls the view tree with a
        // 10_000 timeout instead of looking once.
        rule.waitUntil(10_000) { rule.activity.window.decorView.findWebView() != null }
    }

    /**
     * y grows downward, so a smaller positionInRoot.y means higher on screen. Each text must match
     * exactly one node, or fetchSemanticsNode fails.
     */
    private fun above(upper: String, lower: String) = assertTrue(
        rule.onNodeWithText(upper).fetchSemanticsNode().positionInRoot.y <
            rule.onNodeWithText(lower).fetchSemanticsNode().positionInRoot.y
    )

    @Test fun withoutRootTheListSaysSo() {
        TestDevice.denyRoot()
        rule.start()
        rule.waitFor("工具")
        // "工具" matches more than one node, so the first match is clicked; onNodeWithText would
        // fail on the duplicate.
        rule.onAllNodesWithText("工具")[0].performClick()
        rule.waitFor("授权后可查看已安装模块与系统工具")
        // Without root, the hint is shown and no tool entry is listed.
        rule.onNodeWithText("线程悬浮窗").assertDoesNotExist()
    }

    @Test fun entriesFollowTheInstalledModulesInGroupOrder() {
        rule.start()
        rule.waitFor("工具")
        rule.onAllNodesWithText("工具")[0].performClick()
        rule.waitFor("线程悬浮窗")
        // With the setup's two modules, these entries must all be listed and the next three must
        // be absent.
        listOf("SOC 调度", "线程锁定", "充电控制", "睡眠省电", "线程录制", "功耗统计", "隐私拦截").forEach { rule.onNodeWithText(it).assertExists() }
        listOf("风扇控制", "帧率统计", "显示体验").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
        above("性能与监控", "设备控制")
        above("设备控制", "系统调节")
        above("系统调节", "隐私拦截")
    }

    @Test fun schedOptimizerAndChargeShowTheirWebUiWithTheBridgeAndBackReturns() {
        listOf("SOC 调度", "充电控制").forEach { title ->
            openPage(title)
            val web = webView()
            // assertSame requires the bridge to hold the very WebView instance that is shown, not
            // just an equal one.
            assertSame(web, (shadowOf(web).getJavascriptInterface("ksu") as KsuBridge).webView)
            assertEquals("https://mui.kernelsu.org/index.html", shadowOf(web).lastLoadedUrl)
            // Back must return to the list, which is detected when "线程悬浮窗" shows again; the loop
            // then opens the next title from there.
            rule.onNodeWithContentDescription("返回").performClick()
            rule.waitFor("线程悬浮窗")
        }
    }

    @Test fun appPickerHandsThePickedPackageToThePage() {
        openPage("SOC 调度")
        (shadowOf(webView()).getJavascriptInterface("ksu") as KsuBridge).openAppPicker()
        rule.waitFor("com.welsalio.toolbox")
        rule.onNodeWithText("com.welsalio.toolbox").performClick()
        // The pick reaches the page as a single evaluated script call, guarded so nothing is
        // called if the page defines no window.onAppPicked.
        assertEquals(
            "window.onAppPicked && window.onAppPicked(\"com.welsalio.toolbox\",\"Toolbox\")",
            shadowOf(webView()).lastEvaluatedJavascript,
        )
    }
}
