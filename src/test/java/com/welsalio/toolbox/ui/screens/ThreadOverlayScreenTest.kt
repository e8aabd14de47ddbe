/*
 * Tests the thread overlay screen and ThreadOverlayService together. The screen only asks the
 * system to start or stop the service, so each test builds the service itself from the intent
 * Robolectric captured and drives its lifecycle by hand. The overlay permission is toggled through
 * ShadowSettings. panel() finds the overlay's root layout in the window manager shadow, which lets
 * a test measure the width and count the rows.
 */
package com.welsalio.toolbox.ui.screens

import android.app.Application
import android.app.Notification
import android.content.Context
import android.provider.Settings
import android.widget.LinearLayout
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.welsalio.toolbox.data.OverlaySize
import com.welsalio.toolbox.testing.AppRule
import com.welsalio.toolbox.testing.TestDevice
import com.welsalio.toolbox.ui.overlay.ThreadOverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ThreadOverlayScreenTest {
    @get:Rule val rule = AppRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun device() {
        TestDevice.reset()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * single() fails if the window manager holds no LinearLayout or more than one, so each test
     * must have exactly one overlay shown.
     */
    private fun panel() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        .views.filterIsInstance<LinearLayout>().single()

    @Test fun switchAsksForThePermissionThenStartsAndStopsTheService() {
        rule.openTool("线程悬浮窗")
        click("开启悬浮窗")
        // Without the overlay permission, the switch opens the permission settings and starts no
        // service.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        click("开启悬浮窗")
        val intent = shadowOf(app).nextStartedService
        assertEquals(ThreadOverlayService::class.java.name, intent.component?.className)
        // Robolectric records the start request without running it; building from the captured
        // intent runs the same start.
        val service = Robolectric.buildService(ThreadOverlayService::class.java, intent).create().startCommand(0, 1)
        // isRunning is a static flag, so it turns false only once destroy below has run.
        assertTrue(ThreadOverlayService.isRunning())
        val n = shadowOf(service.get()).lastForegroundNotification
        assertEquals("线程悬浮窗", n.extras.getString(Notification.EXTRA_TITLE))

        click("关闭悬浮窗")
        // The close button sends a stop request; destroying the service afterwards stands for the
        // system acting on it.
        assertEquals(ThreadOverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertFalse(ThreadOverlayService.isRunning())
    }

    @Test fun sizeChangeIsKeptAndReachesTheRunningService() {
        ShadowSettings.setCanDrawOverlays(true)
        // Created but not yet started, so the size change can reach it through the next start
        // command.
        val service = Robolectric.buildService(ThreadOverlayService::class.java).create()
        rule.openTool("线程悬浮窗")
        click("大")
        // The 大 choice is stored as 200 dp wide with 8 rows.
        assertEquals(200, OverlaySize.widthDp(app))
        assertEquals(8, OverlaySize.rows(app))
        // The screen sends a start intent on a size change, and it is delivered to the service
        // already created.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        val density = app.resources.displayMetrics.density
        // The width in pixels is dp × density, truncated; at density 1.0 that is 200.
        assertEquals((200 * density).toInt(), panel().layoutParams.width)
        // The header and eight thread rows.
        assertEquals(9, panel().childCount)
        service.destroy()
    }

    @Test fun refusedRootShowsTheSamplerErrorInThePreview() {
        // Root is refused once the app has started with it.
        rule.start()
        // Waits for the home tabs so the app has started with root before it is refused.
        rule.waitFor("工具")
        TestDevice.denyRoot()
        rule.openTool("线程悬浮窗")
        // The sampler's su error shows inside the preview, not as a separate screen.
        rule.waitFor("Permission denied", substring = true)
    }
}
