/*
 * Exercises the power-statistics screen in two modes. In one, the app samples battery current
 * itself; in the other, it only reads the files schedbrain leaves under /data/system/schedbrain.
 * PowerStats is a process-wide object, so device() stops it and clears its private store before
 * each test; the next use then binds to this test's files folder. brainFiles writes one live
 * session and one history entry with round numbers. The tests check per-app power figures, the
 * three sort orders, the history dialog, and the reset request file.
 */
package com.welsalio.toolbox.ui.screens

import android.app.Application
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.welsalio.toolbox.data.PowerStats
import com.welsalio.toolbox.testing.AppRule
import com.welsalio.toolbox.testing.TestDevice
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The screen on stand-in devices; schedbrain (another program) is only its files under /data/system/schedbrain. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class PowerStatsScreenTest {
    /** A state write an earlier test class left unapplied (its main-looper task dropped) keeps Compose from idling. */
    @get:Rule(order = 0) val applyPending = object : ExternalResource() {
        // Runs before AppRule because of its lower order, so Compose starts the test with no
        // snapshot writes still unapplied.
        override fun before() = Snapshot.sendApplyNotifications()
    }
    @get:Rule(order = 1) val rule = AppRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val brain = "/data/system/schedbrain"
    /**
     * One hour in milliseconds; used with t0, an epoch time in ms, to place curve points and
     * sessions.
     */
    private val hour = 3_600_000L
    private val t0 = 1_760_000_000_000L

    @Before fun device() {
        TestDevice.reset()
        // PowerStats is one object for the whole test run: let this test's files folder be its store.
        PowerStats.stop()
        // Nulling the private static field through reflection makes the next PowerStats use open a
        // store in this test's files folder.
        PowerStats::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
        PowerStats.reset()
    }

    private fun show() = rule.openTool("功耗统计")

    private fun await(matcher: SemanticsMatcher) = rule.waitUntil(15_000) {
        rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The node's top edge in root coordinates; a smaller value means the row is drawn higher.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /**
     * Worked figures for this fixture. com.a.short has 600000 ms (10 min) and 10 mAh, so it drains
     * 60 mAh/h. com.b.long has 3600000 ms (60 min) and 5 mAh, so it drains 5 mAh/h. The curve
     * falls from 80% to 78% over t0 to t0 + 10 min with a.short in front, which is a 2% drop. The
     * history holds one 2400 mAh session.
     */
    private fun brainFiles() = TestDevice
        .put("$brain/state", "TOP com.miui.home\n")
        .put("$brain/power.json", """{"apps":{
            "com.a.short":{"ms":600000,"n":300,"mah":10,"aw":1.5},
            "com.b.long":{"ms":3600000,"n":1800,"mah":5,"aw":0.5}},
            "curve":[[$t0,80,0,"com.a.short"],[${t0 + hour / 6},78,0,"com.a.short"]],
            "batt":78,"up":${t0 + hour},"since":$t0,"avgw":1.2,"sb":{"ms":7200000,"mah":30,"aw":0.1},"lost":3600000}""")
        .put("$brain/power_history.json", """[{"since":${t0 - 5 * hour},"until":$t0,"battStart":100,"battEnd":40,
            "mah":2400,"avgw":1.1,"sbMs":3600000,"apps":[{"pkg":"com.c.video","mah":800,"fgMs":5400000,"aw":2.0}]}]""")

    @Test fun samplesTakenWhileRunningBecomePerAppFiguresKeptUntilReset() {
        TestDevice
            .put("/sys/class/power_supply/battery/current_now", "-500000")
            .put("/sys/class/power_supply/battery/voltage_now", "3850000")
            .put("/sys/class/power_supply/battery/status", "Discharging")
            .put("/android/focus", "com.example.game/.MainActivity")
        show()
        await(hasText("未检测到 schedbrain", substring = true))
        // The live card shows current and voltage as soon as the screen opens, before any sampling
        // has started.
        await(hasText("500 mA / 3.85 V"))   // the live card reads the battery before sampling starts

        rule.onNodeWithText("开始采样").performClick()
        // 500 mA at 3.85 V: the game's row shows its average power.
        await(hasText("秒 · 1.93 W", substring = true))
        rule.onNodeWithText("停止采样").performClick()
        val store = File(app.filesDir, "power_stats.json")
        // Stopping the sampler must already have saved the game's figures to power_stats.json.
        assertTrue(JSONObject(store.readText()).getJSONObject("apps").has("com.example.game"))

        rule.onNodeWithText("重置").performClick()
        await(hasText("暂无数据", substring = true))
        // After a reset, the saved apps object must be present but empty.
        assertEquals(0, JSONObject(store.readText()).getJSONObject("apps").length())
    }

    @Test fun sortOrdersReorderTheApps() {
        brainFiles()
        show()
        await(hasText("com.b.long"))
        // The default order is by mAh: 10 before 5.
        assertTrue(top("com.a.short") < top("com.b.long"))   // 10 mAh before 5 mAh

        rule.onNodeWithText("前台时长").performClick()
        // Lets the sort click recompose the list before positions are read; without it the old
        // order could still be measured.
        rule.waitForIdle()
        assertTrue(top("com.b.long") < top("com.a.short"))   // 60 min before 10 min

        rule.onNodeWithText("耗电速率").performClick()
        rule.waitForIdle()
        assertTrue(top("com.a.short") < top("com.b.long"))   // 60 mAh/h before 5 mAh/h
    }

    @Test fun schedbrainHistoryOpensAndClearAsksForAReset() {
        brainFiles()
        show()
        // The substring 2% comes from the curve's 80 to 78 drop.
        await(hasText("com.a.short 2%", substring = true))   // its hour's battery drop; history is read before
        // Clicking the history total opens that session's per-app list.
        rule.onNodeWithText("2400 mAh").performClick()
        await(hasText("com.c.video"))
        rule.onNodeWithText("关闭").performClick()

        rule.onNodeWithText("清空 schedbrain 统计").performClick()
        await(hasText("已请求清空", substring = true))
        // Clearing schedbrain's figures only writes 1 to power_reset; the screen asks for the
        // reset and does not delete schedbrain's files.
        assertEquals("1", TestDevice.file("$brain/power_reset").readText().trim())
    }
}
