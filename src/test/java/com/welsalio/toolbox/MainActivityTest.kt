package com.welsalio.toolbox

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.welsalio.toolbox.testing.TestDevice
import com.welsalio.toolbox.widget.SocWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's start, shell, settings and about jobs, from MainActivity as a user starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class MainActivityTest {
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("toolbox_settings", Context.MODE_PRIVATE)
    private var welcomeAccepted = true
    private var deviceSetup: () -> Unit = {}
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: TestRule = RuleChain.outerRule { base, description ->
        TestDevice.reset().put("/data/adb/modules/wifi_switcher/module.prop", "id=wifi_switcher\nversion=1.4")
            .put("/data/adb/modules/wifi_switcher/disable", "")
        if (description.methodName != "welcomeDialogCountsDownAndStaysAcceptedOnceAccepted") {
            prefs.edit().putBoolean("welcome_accepted", true).commit()
        }
        base
    }.around(compose)

    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test fun welcomeDialogCountsDownAndStaysAcceptedOnceAccepted() {
        waitFor("请阅读（10s）")
        compose.onNodeWithText("请阅读（10s）").performClick()
        assertFalse(prefs.getBoolean("welcome_accepted", false))
        compose.mainClock.advanceTimeBy(11_000)
        compose.onNodeWithText("我已了解，开始使用").performClick()
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("我已了解，开始使用").fetchSemanticsNodes().isEmpty())
        assertTrue(prefs.getBoolean("welcome_accepted", false))
    }

    @Test fun tabsOpenToolsAndBackLeavesDetailThenTabThenAppOnDoubleBack() {
        prefs.edit().putBoolean("exit_on_double_back", true).commit()
        waitFor("工具")
        compose.onAllNodesWithText("工具")[0].performClick()
        waitFor("系统工具")
        compose.onNodeWithText("组件、Doze、刷新率与 WALT").performClick()
        waitFor("系统组件")
        back(); waitFor("线程录制")
        back(); compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("线程录制").fetchSemanticsNodes().isEmpty())
        back(); back()
        assertTrue(compose.activity.isFinishing)
    }

    @Test fun settingsApplyThemeKeepDoubleBackAndAskLauncherToPinWidget() {
        waitFor("设置")
        compose.onAllNodesWithText("设置")[0].performClick()
        waitFor("跟随系统")
        compose.onNodeWithText("跟随系统").performClick()
        compose.onNodeWithText("暗色 · 纯黑").performClick()
        waitFor("色彩强度")
        compose.onNodeWithText("标准").performClick()
        compose.onNodeWithText("鲜明").performClick()
        compose.onNodeWithText("两次返回退出应用").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("oled", prefs.getString("theme_mode", null))
        assertEquals("vivid", prefs.getString("theme_vividness", null))
        assertTrue(prefs.getBoolean("exit_on_double_back", false))
        val widgets = AppWidgetManager.getInstance(compose.activity)
        shadowOf(widgets).setRequestPinAppWidgetSupported(true)
        compose.onNodeWithText("添加 SOC 小组件").performScrollTo().performClick()
        assertEquals(1, widgets.getAppWidgetIds(ComponentName(compose.activity, SocWidgetProvider::class.java)).size)
        compose.activityRule.scenario.recreate()
        compose.onAllNodesWithText("设置")[0].performClick()
        waitFor("暗色 · 纯黑")
    }

    @Test fun aboutShowsVersionModulesRootDeviceAndDonation() {
        waitFor("关于")
        compose.onAllNodesWithText("关于")[0].performClick()
        waitFor("已授权")
        waitFor("v1.4（已禁用）")
        compose.onNodeWithText("v1.0", substring = true).performScrollTo()
        waitFor("内核")
        compose.onNodeWithText("赞助支持").performScrollTo().performClick()
        waitFor("支付宝收款码")
    }
}
