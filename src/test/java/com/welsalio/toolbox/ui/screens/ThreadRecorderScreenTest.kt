/*
 * Tests the thread recorder: starting and stopping a recording through ThreadRecordService, and
 * listing, analysing and deleting a saved record. The recording test makes /android/focus a named
 * pipe. Reading the foreground app then blocks until a helper thread writes into it, which happens
 * only after stop has been clicked. The second test seeds a small record with known numbers and
 * checks the peak and the per-thread figures worked out from it.
 */
package com.welsalio.toolbox.ui.screens

import android.app.Application
import android.app.Notification
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.welsalio.toolbox.testing.AppRule
import com.welsalio.toolbox.testing.TestDevice
import com.welsalio.toolbox.ui.overlay.ThreadRecordService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThreadRecorderScreenTest {
    @get:Rule val rule = AppRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Saved records go here; the file name is a prefix, the date and time, and .jsonl.
     */
    private val records = "/data/thread_recorder/records"

    @Before fun device() {
        // The game's process entry: UID, CPU %, memory in KB, package name.
        TestDevice.reset().put("/android/processes/4194400", "10123 1.0 204800 com.example.game")
    }

    private fun waitForText(text: String) = rule.waitFor(text, substring = true)

    @Test fun recordingOfTheForegroundAppStartedAndStoppedLeavesARecord() {
        // The foreground app is read from a pipe, so the recording waits there until the stop is in.
        val focus = TestDevice.file("/android/focus")
        // Relies on the host's mkfifo; exit code 0 confirms the pipe exists before the screen
        // opens.
        assertEquals(0, ProcessBuilder("mkfifo", focus.path).start().waitFor())
        rule.openTool("线程录制")
        rule.onNodeWithText("开始录制").performScrollTo().performClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals(ThreadRecordService::class.java.name, intent.component?.className)
        // Robolectric only records the start request, so the service is built and started here
        // from that intent.
        val service = Robolectric.buildService(ThreadRecordService::class.java, intent).create().startCommand(0, 1)
        assertEquals("线程录制中", shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        rule.onNodeWithText("停止").performScrollTo().performClick()
        // A write to a pipe blocks until a reader opens it, so it runs on its own thread; as a
        // daemon, it cannot hold the JVM open.
        Thread { focus.writeText("com.example.game/.MainActivity\n") }.apply { isDaemon = true; start() }
        // The record name begins with the package's last segment, game.
        waitForText("已保存：game_")
        val file = TestDevice.file(records).listFiles()!!.single()
        // Eight date digits and six time digits, joined by underscores.
        assertTrue(file.name.matches(Regex("game_\\d{8}_\\d{6}\\.jsonl")))
        // A finished recording ends with a summary line.
        assertTrue(file.readText().contains("\"kind\":\"summary\""))
        waitForText(file.name)
        // Finishing the recording also asks for the service to stop.
        assertEquals(ThreadRecordService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test fun recordIsListedAnalysedAndDeleted() {
        // A meta line, two samples of two threads each, and a summary: 2 samples, an average CPU
        // of 60 and a peak of 70 at second 2.
        TestDevice.put(
            "$records/game_20250101_120000.jsonl",
            """
            {"ver":1,"kind":"meta","pkg":"com.example.game","label":"Game","interval_ms":1000,"duration_s":300,"top_n":16,"names":[],"ts":1}
            {"t":1.0,"cpu":50.0,"n":30,"a":2,"th":[["RenderThread",6,30.0],["GameMain",7,20.0]]}
            {"t":2.0,"cpu":70.0,"n":30,"a":2,"th":[["RenderThread",6,60.0],["GameMain",7,10.0]]}
            {"kind":"summary","samples":2,"dur_s":2,"avg_cpu":60.0,"peak_cpu":70.0,"peak_t":2,"tracked":2,"threads_total":30}
            """.trimIndent() + "\n",
        )
        rule.openTool("线程录制")
        // The list line is built from the summary's duration and sample count.
        waitForText("game_20250101_120000.jsonl · 2 秒 · 2 个样本")
        rule.onNodeWithText("Game").performScrollTo().performClick()

        waitForText("峰值 CPU")
        // The peak and its second come from the summary line.
        rule.onNodeWithText("70.0%（第 2 秒）").assertExists()
        // Sorted by peak; the average runs over all samples.
        rule.onNodeWithText("RenderThread  45.0% / 60.0% / CPU6 / 2").assertExists()
        rule.onNodeWithText("GameMain  15.0% / 20.0% / CPU7 / 2").assertExists()

        rule.onNodeWithText("删除").performScrollTo().performClick()
        waitForText("已删除 game_20250101_120000.jsonl")
        assertFalse(TestDevice.file("$records/game_20250101_120000.jsonl").exists())
        rule.onNodeWithText("暂无记录").assertExists()
        // Deleting the open record also clears its analysis.
        rule.onNodeWithText("峰值 CPU").assertDoesNotExist()
    }
}
