/*
 * Calls KsuBridge.exec directly against a WebView and checks the JavaScript the bridge evaluates
 * back into the page, along with what the command did to TestDevice's files. Every test starts
 * from /data/flag holding "off", so a changed file shows that a command ran.
 */
package com.welsalio.toolbox.ui.screens

import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.welsalio.toolbox.testing.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KsuBridgeTest {
    /**
     * Each test gets a fresh WebView and bridge, so the last evaluated script always belongs to
     * that test alone.
     */
    private val webView = WebView(ApplicationProvider.getApplicationContext())
    private val bridge = KsuBridge(webView.context, webView)

    @Before fun device() {
        TestDevice.reset().put("/data/flag", "off")
    }

    /** The script the bridge hands the page once su has answered. */
    private fun reply(): String {
        // Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each round so a
        // posted evaluation runs. It returns the first script seen.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(webView).lastEvaluatedJavascript?.let { return it }
            Thread.sleep(20)
        }
        error("no reply")
    }

    @Test fun execRunsTheCommandThroughSuAndCallsThePageBack() {
        bridge.exec("echo on > /data/flag; cat /data/flag", "{}", "cb_1")
        // The callback receives exit code, stdout and stderr; the file's "on\n" arrives as "on",
        // with the trailing newline gone.
        assertEquals("window[\"cb_1\"](0,\"on\",\"\")", reply())
        assertEquals("on\n", TestDevice.file("/data/flag").readText())
    }

    @Test fun execReportsRefusedSuAndIgnoresABadCallbackName() {
        // The callback name is not a plain identifier; nothing may be evaluated, and the final
        // "off" check shows this command never wrote x either.
        bridge.exec("echo x > /data/flag", null, "alert(1)//")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        TestDevice.denyRoot()
        bridge.exec("true", null, "cb")
        // With su refused, the exit code is 1 and su's message lands in the stderr argument.
        assertEquals("window[\"cb\"](1,\"\",\"exit=1: su: Permission denied\")", reply())
        assertEquals("off", TestDevice.file("/data/flag").readText())
    }
}
