/*
 * Drives the home screen against device files seeded into TestDevice, then waits for the rendered
 * text and checks the files the app changes. device() writes battery, CPU frequency, zram, disk
 * and process entries, and the package-to-UID list. Only then does it call rule.start(), so the
 * app's first reads see them. The helpers shows and appOrder read the semantics tree. The tests
 * cover the figures and the app ranking, a force stop that removes one package's process entries,
 * and the all-apps view that covers the tabs and closes on back.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.welsalio.toolbox.testing.AppRule
import com.welsalio.toolbox.testing.TestDevice
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class HomeScreenTest {
    // Effects resume on the test (main) thread as on a device; the default one resumes them on the IO thread, where no Toast shows.
    @get:Rule val rule = AppRule(StandardTestDispatcher())

    @Before fun device() {
        // Both prefixes keep their trailing slash because node names are joined to them by plain
        // concatenation.
        val bat = "/sys/class/power_supply/battery/"
        val cpu = "/sys/devices/system/cpu/cpufreq/"
        TestDevice.reset()
            .put(bat + "capacity", "87").put(bat + "status", "Discharging").put(bat + "temp", "312")
            .put(bat + "voltage_now", "4000000").put(bat + "current_now", "-500000")
            .put(cpu + "policy0/scaling_cur_freq", "1804800").put(cpu + "policy0/cpuinfo_max_freq", "2016000")
            .put(cpu + "policy0/affected_cpus", "0")
            .put("/sys/block/zram0/comp_algorithm", "lzo [lz4] zstd").put("/sys/block/zram0/mm_stat", "3000000 1000000 0")
            .put("/sys/block/sda/stat", "10 0 2000 0 5 0 4000 0 0 100 0")
            // Processes "UID %CPU RSS_KB ARGS" (stubs/ps); PIDs above 4194304 name no real process.
            .put("/android/processes/5000001", "10101 20.0 102400 com.example.alpha")
            .put("/android/processes/5000002", "10102 20.0 307200 com.example.beta")
            .put("/android/processes/5000003", "10103 35.0 40960 com.example.gamma")
            .put("/android/processes/5000004", "10103 5.0 10240 com.example.gamma:push")
            .put("/android/processes/5000005", "0 3.0 8192 /system/bin/surfaceflinger")
            .put("/android/packages", "com.example.alpha 10101\ncom.example.beta 10102\ncom.example.gamma 10103\n")
        // This call must stay after every put above; started earlier, the app could read an empty
        // or partial device.
        rule.start()
    }

    /**
     * Queries the merged tree, so a label built from several pieces still matches; with substring
     * left true, "87%" also matches inside a longer line.
     */
    private fun shows(text: String, substring: Boolean = true) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * The unmerged tree keeps each package name as its own Text node. Nodes without Text are
     * dropped, and the list keeps the order fetchSemanticsNodes returns, which the test treats as
     * row order.
     */
    private fun appOrder(): List<String> = rule.onAllNodesWithText("com.example.", substring = true, useUnmergedTree = true)
        .fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }

    @Test fun showsDeviceFiguresAndAppsInOrder() {
        // gamma's two processes make 40%; top lists alpha before beta at an equal 20%, the larger memory goes first.
        rule.waitUntil(15_000) { appOrder() == listOf("com.example.gamma", "com.example.beta", "com.example.alpha") }
        // Expected values worked from the seeds: 1804800 kHz gives 1.80 GHz; 3000000 / 1000000
        // from mm_stat gives 3.00x; the bracketed lz4 is the active algorithm; 312 gives 31.2°C;
        // 4000000 gives 4.00 V; -500000 gives -500 mA; and 4.00 V × 0.5 A gives 2.00 W.
        for (t in listOf("1.80 GHz", "ZRAM lz4", "压缩比 3.00x", "87%", "31.2°C", "4.00 V", "-500 mA", "2.00 W", "放电中", "0 B/s")) {
            // Each figure gets its own wait, so a timeout points at the single text that never
            // appeared.
            rule.waitUntil(5_000) { shows(t) }
        }
    }

    @Test fun forceStopReachesTheDevice() {
        // gamma stays first whatever order the polls give, so the row under the click is its row.
        rule.waitUntil(15_000) { shows("com.example.gamma") }
        // Opens gamma's row; the next two clicks are the stop button and its confirmation, in that
        // order.
        rule.onNodeWithText("com.example.gamma").performClick()
        rule.onNodeWithText("强制停止").performClick()
        rule.onNodeWithText("确定停止").performClick()
        // 5000003 is gamma's main process; the wait ends once the app has removed its entry.
        rule.waitUntil(10_000) { !TestDevice.file("/android/processes/5000003").exists() }
        // The :push process shares UID 10103, so stopping the package removes it too.
        assertFalse(TestDevice.file("/android/processes/5000004").exists())
        // alpha has a different UID and must survive, which shows the stop was limited to one
        // package.
        assertTrue(TestDevice.file("/android/processes/5000001").exists())
    }

    @Test fun allAppsOpensOverTheTabsAndCloses() {
        // Waits for the entry button itself before clicking it.
        rule.waitFor("查看全部应用")
        rule.onNodeWithText("查看全部应用").performClick()
        // The exact-text check on the tab label shows the view has covered the tab bar, not merely
        // been added below it.
        rule.waitUntil(5_000) { shows("全部应用", substring = false) && !shows("工具", substring = false) }
        rule.waitUntil(15_000) { shows("com.example.gamma") }
        // A back press must close the view and bring the tab label back.
        rule.back()
        rule.waitUntil(5_000) { shows("查看全部应用") && shows("工具", substring = false) }
    }
}
