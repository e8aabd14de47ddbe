/*
 * Runs ToolboxViewModel against files written to the test device and waits for its AppState to
 * take expected shapes, pumping the Robolectric main looper meanwhile. The tests cover a stored
 * root grant dropped when su refuses, how each installed module's files map into the Data state,
 * and a device with nothing installed. They also cover the 8 s light poll that rereads only the
 * charge module, and charge history loaded on request and kept across polls. Where a test changes
 * files mid-run, it clears RootExecutor's prefetch so reads see the new files.
 */
package com.welsalio.toolbox.data

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.welsalio.toolbox.data.model.AppState
import com.welsalio.toolbox.data.model.BrightnessStatus
import com.welsalio.toolbox.data.model.ChargeHistorySample
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.data.model.SocMemLevel
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.RootPermissionStore
import com.welsalio.toolbox.testing.TestDevice
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToolboxViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val charge = "/data/adb/modules/hyperos_charge_optimization"
    private val fan = "/data/adb/modules/xiaomi_fan_control"

    @Before fun device() {
        TestDevice.reset()
    }

    /** Runs the main looper until the view-model's state meets [done], or fails after 30 s. */
    private fun ToolboxViewModel.awaitState(done: (AppState) -> Boolean): AppState {
        // Each pass idles the main looper to run posted steps and sleeps 10 ms so off-main work
        // can progress; after 30 s the check fails and reports the last state.
        val deadline = System.currentTimeMillis() + 30_000
        while (!done(state.value)) {
            check(System.currentTimeMillis() < deadline) { "state stayed ${state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return state.value
    }

    /**
     * Data alone is not enough, because the early Data holds only installed modules, so the wait
     * also needs the charge status past Loading.
     */
    private fun ToolboxViewModel.awaitLoaded() =
        awaitState { it is AppState.Data && it.charge.status !is ModuleState.Loading } as AppState.Data

    /**
     * Writes a module.prop and a charging status with the given soc, and returns TestDevice so
     * more files can chain on.
     */
    private fun chargeModule(soc: Int) = TestDevice
        .put("$charge/module.prop", "id=hyperos_charge_optimization")
        .put("$charge/webroot/status.json", """{"charging":true,"soc":$soc,"temp":312,"truly_full":1}""")

    @Test fun rootRevokedAfterAnEarlierGrantStillGivesNoRoot() {
        // A grant stored before start must be dropped once the device refuses root: the state ends
        // at NoRoot and the store no longer reports authorized.
        RootPermissionStore.markAuthorized(app)
        chargeModule(50).denyRoot()
        ToolboxViewModel(app).awaitState { it == AppState.NoRoot }
        assertFalse(RootPermissionStore.isAuthorized(app))
    }

    @Test fun eachInstalledModuleShowsTheStateItsFilesGive() {
        chargeModule(50)
            .put("$charge/webroot/charge_energy.json", """{"session_duration_min":42}""")
            .put("$fan/module.prop", "id=xiaomi_fan_control")
            .put("$fan/webroot/fan_state.json", """{"pwm_duty":30,"temp_celsius":41.5,"sensor_zone":7}""")
            .put("$fan/config/fan_curve.json", """{"points":[{"temp":45000,"duty":50}]}""")
            .put("/data/adb/modules/brightness_floor/module.prop", "id=brightness_floor")
            .put("/data/brightness_floor/config.conf", "FLOOR=12\n")
            .put("/data/adb/modules/sched_optimizer/module.prop", "id=sched_optimizer")
            .put("/data/adb/modules/sched_optimizer/config/scene_current.conf", "game\n")
            .put("/data/local/tmp/sched_optimizer.log", "scene=game mem=2\nscene=game mem=3\n")
            .put("/data/adb/modules/fps_recorder/module.prop", "id=fps_recorder")
            .put("/data/fps_recorder/records/1700000000_com.game.jsonl",
                "{\"type\":\"meta\",\"pkg\":\"com.game\"}\n{\"type\":\"summary\",\"duration\":300,\"max_temp_c\":44.5}\n")
            .put("/data/adb/modules/leftover/disable", "")
        // The leftover folder holds only a disable file and no module.prop, so it is not listed;
        // the others come sorted by id.
        val d = ToolboxViewModel(app).awaitLoaded()

        assertEquals(listOf("brightness_floor", "fps_recorder", "hyperos_charge_optimization", "sched_optimizer", "xiaomi_fan_control"),
            d.installedModules)
        val status = (d.charge.status as ModuleState.Ready).data
        // temp 312 stays in tenths, and truly_full 1 reads as true.
        assertEquals(listOf(50, 312, true), listOf(status.soc, status.tempTenths, status.trulyFull))
        assertEquals(42, (d.charge.energy as ModuleState.Ready).data.durationMin)
        val live = (d.fan.live as ModuleState.Ready).data
        assertEquals(listOf(30, 41.5, 7), listOf(live.duty, live.tempC, live.zone))
        // The curve temperature 45000 is divided by 1000, giving 45.0.
        assertEquals(listOf(45.0 to 50), (d.fan.curve as ModuleState.Ready).data.points)
        // Without a pid or status file the daemon reads as not running, and the floor 12 comes
        // from config.conf.
        assertEquals(ModuleState.Ready(BrightnessStatus(running = false, floor = 12)), d.brightness.master)
        // The log's last line, mem=3, wins over the earlier mem=2.
        assertEquals(ModuleState.Ready(SocMemLevel.Level(3)), d.soc.memLevel)
        val record = (d.fps.records as ModuleState.Ready).data.single()
        // Epoch and package come from the record's file name; duration and max temperature come
        // from its summary line.
        assertEquals(listOf(1700000000L, "com.game", 300, 44.5), listOf(record.epoch, record.pkg, record.durationSec, record.maxTempC))
        // No wifi module was written, so its config is Missing.
        assertTrue(d.wifi.config is ModuleState.Missing)
    }

    @Test fun aDeviceWithoutModulesShowsEveryModuleMissing() {
        val d = ToolboxViewModel(app).awaitLoaded()
        assertEquals(emptyList<String>(), d.installedModules)
        listOf(d.charge.status, d.fan.live, d.soc.scene, d.brightness.master, d.fps.status, d.wifi.config)
            .forEach { assertTrue("$it", it is ModuleState.Missing) }
    }

    @Test fun lightPollingReadsChargeAlone() {
        chargeModule(50)
            .put("$fan/module.prop", "id=xiaomi_fan_control")
            .put("$fan/webroot/fan_state.json", """{"pwm_duty":30}""")
        val vm = ToolboxViewModel(app)
        val full = vm.awaitLoaded()
        // Home's first light read starts on loadInitial's early Data (installed modules alone), and the
        // full read lands while its su call runs (the paused main looper resumes it only below).
        vm._state.value = AppState.Data(full.installedModules)
        // Clearing the prefetch makes the next reads go to the files, not to results fetched
        // ahead.
        RootExecutor.clearPrefetch()
        vm.setLightPolling(true)
        vm._state.value = full
        // Both files change, so a round that brings soc 80 while fan duty stays 30 shows that only
        // the charge module was read.
        chargeModule(80).put("$fan/webroot/fan_state.json", """{"pwm_duty":90}""")
        // The next 8 s round reads the charge module only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        val d = vm.awaitState {
            ((it as AppState.Data).charge.status as? ModuleState.Ready)?.data?.soc == 80
        } as AppState.Data
        assertEquals(30, (d.fan.live as ModuleState.Ready).data.duty)
    }

    @Test fun chargeHistoryIsTheLastChargingSessionOfHistoryCsv() {
        // The columns run time, charging flag, soc, temp and more. The last session is the rows at
        // 200 and 260, closed by the non-charging row at 300; "bad,row" is skipped, and the
        // earlier session ends at 160.
        chargeModule(50).put("$charge/webroot/history.csv",
            "100,1,50,300,0,0,0,100\n160,0,51,310,0,0,0,0\n200,1,52,320,0,0,0,150\n" +
                "260,1,53,330,0,0,0,200\nbad,row\n300,0,54,300,0,0,0,0\n")
        val vm = ToolboxViewModel(app)
        // The initial load does not read history; it stays Loading until loadChargeHistory runs.
        assertEquals(ModuleState.Loading, vm.awaitLoaded().charge.history)
        vm.loadChargeHistory()
        val d = vm.awaitState { (it as AppState.Data).charge.history !is ModuleState.Loading } as AppState.Data
        // Times are seconds from the session start at 200. The last column's 150 and 200 become
        // 15.0 and 20.0, and temperatures 320 and 330 become 32.0 and 33.0.
        assertEquals(listOf(ChargeHistorySample(0, 15.0, 32.0), ChargeHistorySample(60, 20.0, 33.0)),
            (d.charge.history as ModuleState.Ready).data.samples)
        // The next poll reads the charge module again and keeps the history it loaded.
        chargeModule(80)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        val polled = vm.awaitState { ((it as AppState.Data).charge.status as? ModuleState.Ready)?.data?.soc == 80 } as AppState.Data
        assertEquals(d.charge.history, polled.charge.history)
    }
}
