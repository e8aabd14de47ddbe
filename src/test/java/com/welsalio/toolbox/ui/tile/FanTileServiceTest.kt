/*
 * Drives FanTileService under Robolectric by writing fan_state.json through TestDevice and
 * starting the listening state. The test then waits on the tile's subtitle and state with await.
 * await advances the main looper's clock while also giving real time to work running off the main
 * thread. The service is stopped at the end of each test.
 */
package com.welsalio.toolbox.ui.tile

import android.os.Looper
import android.service.quicksettings.Tile
import com.welsalio.toolbox.testing.TestDevice
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FanTileServiceTest {
    private val stateFile = "/data/adb/modules/xiaomi_fan_control/webroot/fan_state.json"

    @Before fun device() {
        TestDevice.reset()
    }

    /** Runs the main looper (its clock 100 ms a step, for the 2 s polls) until [done], or fails after 15 s. */
    private fun Tile.await(done: Tile.() -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "tile stayed $state $subtitle" }
            // Twenty 100 ms steps cover one 2 s poll. The 20 ms sleep gives background work real
            // time, and the 15 s real-time deadline comes to roughly 75 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test fun listeningTileFollowsTheFanState() {
        TestDevice.put(stateFile, """{"fan_on":true,"actual_speed":3200}""")
        val service = Robolectric.buildService(FanTileService::class.java).create().get()
        service.onStartListening()
        val tile = service.qsTile
        // fan_on true with actual_speed 3200 appears as the subtitle "转动中 3200rpm" with
        // STATE_ACTIVE.
        tile.await { subtitle?.toString() == "转动中 3200rpm" }
        assertEquals(Tile.STATE_ACTIVE, tile.state)
        assertEquals("风扇", tile.label.toString())

        // The next poll (every 2 s) picks up the fan stopping.
        TestDevice.put(stateFile, """{"fan_on":false,"actual_speed":0}""")
        tile.await { subtitle?.toString() == "未转动" }
        assertEquals(Tile.STATE_INACTIVE, tile.state)
        service.onStopListening()
    }

    @Test fun missingStateFileMakesTheTileUnavailable() {
        val service = Robolectric.buildService(FanTileService::class.java).create().get()
        service.onStartListening()
        // With no state file the tile becomes STATE_UNAVAILABLE, but its label is still set.
        service.qsTile.await { state == Tile.STATE_UNAVAILABLE }
        assertEquals("风扇", service.qsTile.label.toString())
        service.onStopListening()
    }
}
