package com.welsalio.toolbox.ui.screens

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.children
import androidx.test.espresso.Espresso
import com.welsalio.toolbox.data.ModulePaths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToolsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }

    private fun webView() = rule.activity.window.decorView.findWebView()!!

    private fun above(upper: String, lower: String) = assertTrue(
        rule.onNodeWithText(upper).fetchSemanticsNode().positionInRoot.y <
            rule.onNodeWithText(lower).fetchSemanticsNode().positionInRoot.y
    )

    @Test fun entriesFollowTheInstalledModulesInGroupOrder() {
        var installed by mutableStateOf(emptyList<String>())
        var root by mutableStateOf(false)
        var opened: String? = null
        rule.setContent { ToolsScreen(installed, root, onOpenModule = { opened = it }) }
        rule.onNodeWithText("未授予 Root 权限").assertExists()
        rule.onNodeWithText("线程悬浮窗").assertDoesNotExist()

        // Without modules only the built-in tools show.
        root = true
        listOf("线程悬浮窗", "线程录制", "功耗统计", "隐私拦截").forEach { rule.onNodeWithText(it).assertExists() }
        listOf("SOC 调度", "线程锁定", "设备控制", "充电控制", "系统调节").forEach { rule.onNodeWithText(it).assertDoesNotExist() }

        installed = listOf("hyperos_charge_optimization", "sched_optimizer")
        listOf("SOC 调度", "线程锁定", "充电控制", "睡眠省电").forEach { rule.onNodeWithText(it).assertExists() }
        listOf("风扇控制", "帧率统计", "显示体验").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
        above("性能与监控", "设备控制")
        above("设备控制", "系统调节")
        above("系统调节", "隐私拦截")

        rule.onNodeWithText("充电控制").performScrollTo().performClick()
        assertEquals("hyperos_charge_optimization", opened)
    }

    @Test fun schedOptimizerAndChargeShowTheirWebUiWithTheBridgeAndBackReturns() {
        var charge by mutableStateOf(false)
        var backs = 0
        rule.setContent {
            if (charge) ModuleWebViewScreen(ModulePaths.CHARGE) { backs++ } else SocWebViewScreen { backs++ }
        }
        listOf("SOC 调度", "充电控制").forEach { title ->
            rule.onNodeWithText(title).assertExists()
            val web = webView()
            assertSame(web, (shadowOf(web).getJavascriptInterface("ksu") as KsuBridge).webView)
            assertEquals("https://mui.kernelsu.org/index.html", shadowOf(web).lastLoadedUrl)
            charge = true
            rule.waitForIdle()
        }
        rule.onNodeWithContentDescription("返回").performClick()
        Espresso.pressBack()
        assertEquals(2, backs)
    }

    @Test fun appPickerHandsThePickedPackageToThePage() {
        rule.setContent { SocWebViewScreen {} }
        (shadowOf(webView()).getJavascriptInterface("ksu") as KsuBridge).openAppPicker()
        rule.onNodeWithText("com.welsalio.toolbox").performClick()
        assertEquals(
            "window.onAppPicked && window.onAppPicked(\"com.welsalio.toolbox\",\"Toolbox\")",
            shadowOf(webView()).lastEvaluatedJavascript,
        )
    }
}
