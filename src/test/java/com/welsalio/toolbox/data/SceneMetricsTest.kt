/*
 * Feeds fixed, sectioned sampler output through SceneMetrics' parsers and checks the figures it
 * derives from the change between two samples. Each test first sets SceneMetrics.lastPage, because
 * parseFast measures loads and rates against that page and falls back to it when output is short.
 * The @Before also seeds the candidate list through parseCandidates. The out helper builds one
 * sample, and stat builds the /proc/PID/stat lines for the app and its threads. sampleFast and
 * refreshCandidates are checked on a device that refuses root.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.testing.TestDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** /proc is the host's under the su stand-in, so CPU, memory and per-process figures are checked on known script output. */
@RunWith(RobolectricTestRunner::class)
class SceneMetricsTest {
    /**
     * Clearing lastPage makes the first parseFast in each test a baseline. The seeded top output
     * gives one candidate, pid 42, the same pid the PROC and IO sections report on.
     */
    @Before fun reset() {
        TestDevice.reset()
        SceneMetrics.lastPage = null
        SceneMetrics.parseCandidates(
            "Tasks: 1 total\n  PID USER PR NI VIRT RES SHR S[%CPU] %MEM TIME+ ARGS\n" +
                "   42 u0_a7 10 -10 1G 100M 0 S 20.0 1.0 0:00.00 com.example.x\n",
        )
    }

    /** A /proc/PID/stat line: ticks as utime, rss in pages, last CPU. */
    private fun stat(id: Int, name: String, ticks: Long, rssPages: Long = 0, cpu: Int = 0): String {
        // Index i holds stat field i+3, so v[0] is the state, v[11] utime (field 14), v[21] rss
        // (field 24) and v[36] the last CPU (field 39).
        val v = MutableList(40) { "0" }
        v[0] = "S"; v[11] = "$ticks"; v[21] = "$rssPages"; v[36] = "$cpu"
        return "$id ($name) " + v.joinToString(" ")
    }

    /**
     * Between the two samples only uptime, the stat counters, disk sectors and busy ms, and the
     * app, I/O and thread figures change; memory, zram, frequencies and temperature stay the same.
     */
    private fun out(up: String, cpu: String, cpu0: String, cpu1: String, sectors: Long, ioMs: Long, appTicks: Long, t43: Long, t44: Long, read: Long) = """
        @@UP@@
        $up 1.00
        @@STAT@@
        cpu  $cpu
        cpu0 $cpu0
        cpu1 $cpu1
        @@FREQ@@
        1804800,300000,2016000,0
        2803200,300000,3187200,1
        @@TEMP@@
        cpu-0-0=45300
        @@MEM@@
        MemTotal:        8000000 kB
        MemAvailable:    2000000 kB
        SwapTotal:       4000000 kB
        SwapFree:        3000000 kB
        @@ZRAM@@
        lzo [lz4] zstd
        3000000 1000000 1200000 0 0 0 0
        @@BAT@@
        capacity=87
        @@DISK@@
        10 0 $sectors 0 5 0 4000 0 0 $ioMs 0
        @@PROC@@
        ${stat(42, "com.example.x", appTicks, rssPages = 51200)}
        @@IO@@
        42 $read 0
        @@THREAD@@
        T 42
        ${stat(43, "RenderThread", t43, cpu = 1)}
        ${stat(44, "GameThread", t44, cpu = 0)}
        @@END@@
    """.trimIndent()

    private val first = out("100.00", "1000 0 0 1000 0 0 0 0", "500 0 0 500 0 0 0 0", "500 0 0 500 0 0 0 0", 2000, 100, 10, 10, 5, 0)
    // One second later: 200 ticks in all, 50 busy (cpu0 only), 1 MiB read, 250 ms of disk busy.
    private val second = out("101.00", "1050 0 0 1150 0 0 0 0", "550 0 0 550 0 0 0 0", "500 0 0 600 0 0 0 0", 4048, 350, 60, 30, 105, 1_048_576)

    @Test fun fastParseGivesLoadsMemoryDiskAppsAndThreads() {
        SceneMetrics.lastPage = SceneMetrics.parseFast(first)
        val page = SceneMetrics.parseFast(second)
        // 50 busy out of 200 total ticks gives 25; cpu0 moved 50 busy of 100 and cpu1 moved only
        // idle ticks, hence 50 and 0.
        assertEquals(25f, page.cpu.totalLoad)
        assertEquals(listOf(50f, 0f), page.cpu.cores.map { it.load })
        // Each FREQ line's first figure becomes its cluster's average, since each cluster has one
        // line here.
        assertEquals(listOf("小核" to 1804800L, "大核" to 2803200L), page.cpu.clusters.map { it.label to it.avgFreqKhz })
        // 45300 millidegrees becomes 45.3.
        assertEquals(45.3f, page.cpu.cpuTempC)
        // MemTotal 8,000,000 minus MemAvailable 2,000,000.
        assertEquals(6_000_000L, page.memory.usedKb)
        // The bracketed entry is the active algorithm.
        assertEquals("lz4", page.memory.zramAlgo)
        // 3,000,000 original bytes over 1,000,000 compressed.
        assertEquals(3f, page.memory.comprRatio)
        // 2,048 more sectors of 512 bytes in 1 s of uptime is 1,048,576 B/s.
        assertEquals(1_048_576L, page.disk.readBps)
        // 250 of 1,000 ms busy.
        assertEquals(25f, page.disk.busyPercent)
        // 50 ticks of the 100 each core ran is half a core: 50% (100% = one core).
        val app = page.usage.items.single()
        assertEquals(50f, app.percent)
        // 51,200 pages of 4 KiB.
        assertEquals(204_800L, app.rssKb)
        assertEquals(1_048_576L, page.disk.topApps.single().readBps)
        // 100 and 20 ticks against a core's 100, listed busiest first.
        assertEquals(listOf("GameThread" to 100f, "RenderThread" to 20f), page.threads.map { it.name to it.percent })
    }

    @Test fun shortOrBrokenOutputKeepsTheLastGoodPageAndMarksTheError() {
        SceneMetrics.lastPage = SceneMetrics.parseFast(first)
        val good = SceneMetrics.parseFast(second).also { SceneMetrics.lastPage = it }
        // With lastPage set to the good page, a sample cut before DISK carries an error yet keeps
        // that page's memory and core loads.
        val cut = SceneMetrics.parseFast(second.substringBefore("@@DISK@@"))
        assertNotNull(cut.cpu.error)
        assertEquals(good.memory, cut.memory)
        assertEquals(good.cpu.cores, cut.cpu.cores)

        // Unparseable top output sets an error but keeps the candidate seeded in the @Before.
        val usage = SceneMetrics.parseCandidates("Tasks: 0 total\ngarbage")
        assertNotNull(usage.error)
        assertEquals(listOf("com.example.x"), usage.items.map { it.key })
    }

    @Test fun refusedRootKeepsThePageAndMarksRootFailed() = runBlocking {
        SceneMetrics.lastPage = SceneMetrics.parseFast(first)
        // With root refused, sampleFast still returns a page, flagged rootOk false and holding the
        // last page's memory.
        TestDevice.denyRoot()
        val page = SceneMetrics.sampleFast()
        assertFalse(page.cpu.rootOk)
        assertEquals(SceneMetrics.lastPage!!.memory, page.memory)
        assertFalse(SceneMetrics.refreshCandidates().rootOk)
    }
}
