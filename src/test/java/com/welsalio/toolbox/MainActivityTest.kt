/*
 * Robolectric UI tests that drive MainActivity through AppRule against a fake device from
 * TestDevice. They cover the welcome dialog, the no-root screen, back navigation, settings
 * persistence and the about page. Before each test, device() resets TestDevice and adds a
 * wifi_switcher module with a disable marker. Assertions read the toolbox_settings preferences the
 * app writes, and the about test relies on the module set up in device().
 */
package com.welsalio.toolbox

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.welsalio.toolbox.testing.AppRule
import com.welsalio.toolbox.testing.TestDevice
import com.welsalio.toolbox.widget.SocWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start, shell, settings and about jobs, from MainActivity as a user starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * As a getter, prefs fetches the preferences again on every use, so each assertion sees the
     * latest committed values.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("toolbox_settings", Context.MODE_PRIVATE)
    @get:Rule val app = AppRule()

    @Before fun device() {
        // The empty disable file marks the module as disabled, and the about test expects
        // v1.4（已禁用） because of it.
        TestDevice.reset().put("/data/adb/modules/wifi_switcher/module.prop", "id=wifi_switcher\nversion=1.4")
            .put("/data/adb/modules/wifi_switcher/disable", "")
    }

    @Test fun welcomeDialogCountsDownAndStaysAcceptedOnceAccepted() {
        app.start(welcomeAccepted = false)
        // Clicking while the 10-second countdown still runs must not accept the dialog, which the
        // next assertion checks.
        app.waitFor("请阅读（10s）")
        app.onNodeWithText("请阅读（10s）").performClick()
        assertFalse(prefs.getBoolean("welcome_accepted", false))
        // Advancing by 11 seconds carries the virtual clock past the 10-second countdown, so the
        // accept button becomes usable.
        app.mainClock.advanceTimeBy(11_000)
        app.onNodeWithText("我已了解，开始使用").performClick()
        app.waitForIdle()
        assertTrue(app.onAllNodesWithText("我已了解，开始使用").fetchSemanticsNodes().isEmpty())
        assertTrue(prefs.getBoolean("welcome_accepted", false))
        // The next launch starts without it.
        app.scenario.close()
        // Started again with the same flag, the app must skip the dialog, which relies on the
        // stored welcome_accepted surviving the closed scenario.
        app.start(welcomeAccepted = false)
        app.waitFor("工具")
        assertTrue(app.onAllNodesWithText("请阅读", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun rootRefusedShowsNoRootScreenUntilRetryIsGranted() {
        TestDevice.denyRoot()
        app.start()
        app.waitFor("未授予 Root 权限")
        // Deleting the marker file on the fake device lifts the root refusal, so the retry button
        // can reach the tools tab.
        TestDevice.file("/.root_denied").delete()
        app.onNodeWithText("重新授权").performClick()
        app.waitFor("工具")
    }

    @Test fun tabsOpenToolsAndBackLeavesDetailThenTabThenAppOnDoubleBack() {
        // commit() writes synchronously, so the setting is stored before openTool starts the app.
        prefs.edit().putBoolean("exit_on_double_back", true).commit()
        app.openTool("系统工具")
        app.waitFor("系统组件")
        // The first back leaves the tool's detail page for the tools tab, where 线程录制 is shown; the
        // second leaves that tab, and with exit_on_double_back on, two more backs finish the
        // activity.
        app.back(); app.waitFor("线程录制")
        app.back(); app.waitForIdle()
        assertTrue(app.onAllNodesWithText("线程录制").fetchSemanticsNodes().isEmpty())
        app.back(); app.back()
        assertTrue(app.activity.isFinishing)
    }

    @Test fun settingsApplyThemeKeepDoubleBackAndAskLauncherToPinWidget() {
        app.start()
        app.waitFor("设置")
        app.onAllNodesWithText("设置")[0].performClick()
        app.waitFor("跟随系统")
        app.onNodeWithText("跟随系统").performClick()
        app.onNodeWithText("暗色 · 纯黑").performClick()
        app.waitFor("色彩强度")
        app.onNodeWithText("标准").performClick()
        app.onNodeWithText("鲜明").performClick()
        app.onNodeWithText("两次返回退出应用").performScrollTo().performClick()
        app.waitForIdle()
        // The chosen labels are stored as the keys oled and vivid.
        assertEquals("oled", prefs.getString("theme_mode", null))
        assertEquals("vivid", prefs.getString("theme_vividness", null))
        assertTrue(prefs.getBoolean("exit_on_double_back", false))
        val widgets = AppWidgetManager.getInstance(app.activity)
        // Pin support is switched on in the shadow before the click, and exactly one SOC widget id
        // is then expected to exist.
        shadowOf(widgets).setRequestPinAppWidgetSupported(true)
        app.onNodeWithText("添加 SOC 小组件").performScrollTo().performClick()
        assertEquals(1, widgets.getAppWidgetIds(ComponentName(app.activity, SocWidgetProvider::class.java)).size)
        // After recreate, the theme label 暗色 · 纯黑 must still appear in settings, showing that the
        // choice survives recreation.
        app.scenario.recreate()
        app.onAllNodesWithText("设置")[0].performClick()
        app.waitFor("暗色 · 纯黑")
    }

    @Test fun aboutShowsVersionModulesRootDeviceAndDonation() {
        app.start()
        app.waitFor("关于")
        app.onAllNodesWithText("关于")[0].performClick()
        app.waitFor("已授权")
        app.waitFor("v1.4（已禁用）")
        app.onNodeWithText("v1.0", substring = true).performScrollTo()
        app.waitFor("内核")
        app.onNodeWithText("赞助支持").performScrollTo().performClick()
        app.waitFor("支付宝收款码")
    }
}
