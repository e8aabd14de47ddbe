/*
 * Holds the app's screen state in a StateFlow and keeps it fresh with one polling coroutine: an
 * initial load fills real values, then every 8 s the loop re-reads either every data source or
 * only charge data. Foreground and background callbacks start and cancel that single job, and
 * retry restarts it. The installed-module list is rescanned only every few ticks, and system info
 * is cached for 60 s. Charge history is read only on request and carried over by every refresh.
 */
package com.welsalio.toolbox.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welsalio.toolbox.data.model.AppState
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.RootPermissionStore
import com.welsalio.toolbox.root.SuResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 主模块数据中枢:监听生命周期决定轮询节奏。
 *
 * - 前台:全量轮询,间隔 [POLL_INTERVAL_MS];[setLightPolling] 切到轻量轮询。
 * - 模块"已装未启"扫描不进每轮热循环,每 [MODULE_RESCAN_TICKS] 轮重扫一次并缓存。
 * - 系统信息单独 TTL 缓存,不在每轮重读。
 * - 全量刷新前先 prefetch 一次 su 通道。
 * - 充电历史默认不读(按需 [loadChargeHistory])。
 * - 启动首次加载:UI 先显初始状态,后台协程再填充真值。
 */
class ToolboxViewModel(app: Application) : AndroidViewModel(app) {

    /** 启动首屏骨架开关:进程内首次返回 Loading(骨架屏),之后直接返回空 Data。 */
    private companion object {
        private var hasShownStartup = false
        /**
         * The lock on the companion makes sure only the first instance in the process gets
         * Loading, even if two are created at once; later instances start from an empty Data.
         */
        fun initialState(): AppState =
            synchronized(this) {
                if (hasShownStartup) AppState.Data()
                else {
                    hasShownStartup = true
                    AppState.Loading
                }
            }

        const val MODULE_RESCAN_TICKS = 12 // *8s ≈ 96s 刷"已装未启"
        const val POLL_INTERVAL_MS = 8_000L
    }

    /** 填入底版后交还基准模块快照给主轮询环继续增量维护。 */
    internal data class InitialLoad(
        val data: AppState.Data,
        val installedModules: List<String>,
        val deviceFreqs: com.welsalio.toolbox.data.model.DeviceFreqs?,
    )


    internal val _state = MutableStateFlow(initialState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    internal val systemReader by lazy { SystemInfoReader(getApplication<Application>()) }

    /** true = 轻量轮询。 */
    @Volatile
    private var lightPolling = false

    /** Pair<读取时间, info>;TTL 内复用。 */
    @Volatile
    private var sysCache: Pair<Long, com.welsalio.toolbox.data.model.SystemInfo>? = null

    /** TTL 读系统信息:≥60s 才重读,期间复用缓存。 */
    internal suspend fun readSystemCached(): com.welsalio.toolbox.data.model.SystemInfo {
        val last = sysCache
        // Example: a read that finished at t=0 is reused for a call at t=59,999 ms, and a call at
        // t=60,000 reads again.
        if (last != null && System.currentTimeMillis() - last.first < 60_000L) return last.second
        val fresh = systemReader.read()
        // The timestamp is taken after the read completes, so the 60 s counts from when the data
        // arrived.
        sysCache = System.currentTimeMillis() to fresh
        return fresh
    }

    /** 轮询主循环。重启时先 cancel 旧任务,避免双写 StateFlow。 */
    private var pollJob: Job? = null

    init {
        startBackgroundLoad()
    }

    /** 进后台:仅停前台轮询。 */
    fun onAppBackground() {
        pollJob?.cancel()
        pollJob = null
    }

    /** 回前台:幂等启动主轮询。 */
    fun onAppForeground() {
        // Only a running job blocks a restart; a cancelled or finished job, or none, leads to a
        // fresh load.
        if (pollJob?.isActive == true) return // 已在轮询
        startBackgroundLoad()
    }

    /** UI 重试:重启轮询。 */
    fun retry() {
        startBackgroundLoad()
    }

    /**
     * 启动主轮询:先做首次加载填入真值,再按 [POLL_INTERVAL_MS] 循环刷新。
     */
    private fun startBackgroundLoad() {
        // Cancelling first keeps a single loop writing to _state.
        pollJob?.cancel()
        pollJob =
            viewModelScope.launch {
                val app = getApplication<Application>()
                val authorized = RootPermissionStore.isAuthorized(app)
                // If the initial load yields null, the coroutine ends here and no polling loop
                // runs.
                val initial = loadInitial(authorized, app, this@ToolboxViewModel) ?: return@launch
                _state.value = initial.data.copy(installedModules = initial.installedModules, deviceFreqs = initial.deviceFreqs)

                // 已装模块列表每 MODULE_RESCAN_TICKS 轮重扫一次,其余轮次复用。
                var installed = initial.installedModules
                var tick = 0
                while (isActive) {
                    // The delay comes before each read, so the first refresh lands 8 s after the
                    // initial load, and cancellation takes effect while waiting.
                    delay(POLL_INTERVAL_MS)
                    tick++
                    if (tick % MODULE_RESCAN_TICKS == 0) installed = detectInstalled()
                    // In full mode deviceFreqs always come from the initial load, since the loop
                    // never re-reads them.
                    _state.value =
                        if (lightPolling) readLight(installed)
                                   else readAll().copy(installedModules = installed, deviceFreqs = initial.deviceFreqs)
                }
            }
    }

    /**
     * 扫描 /data/adb/modules 下含 module.prop 的模块目录名;失败返回空列表。
     */
    internal suspend fun detectInstalled(): List<String> =
        try {
            // The trailing true makes the shell exit zero even when no directory holds a
            // module.prop; each match is echoed as its bare directory name.
            when (val r = RootExecutor.execute("for d in /data/adb/modules/*/; do [ -f \"\${d}module.prop\" ] || continue; x=\${d%/}; echo \${x##*/}; done; true")) {
                is SuResult.Ok -> r.stdout.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("[") }.distinct().toList()
                is SuResult.Err -> emptyList()
            }
        } catch (e: Throwable) {
            // Any exception is turned into an empty list, which the polling loop then stores as
            // the installed modules.
            emptyList()
        }

    /**
     * 切换轮询模式:
     * - [light] = true  轻量轮询。
     * - [light] = false 全量轮询。
     * 切换时立即刷一次,免等下个 tick。
     */
    fun setLightPolling(light: Boolean) {
        // Asking for the current mode again does nothing, including no immediate refresh.
        if (lightPolling == light) return
        lightPolling = light
        viewModelScope.launch {
                // 当前不是 Data 时不刷新。
                val prev = _state.value as? AppState.Data ?: return@launch
                // This write runs alongside the polling loop, so whichever finishes last sets the
                // state; the light path keeps the current module list.
                _state.value = if (light) readLight() else refreshFull(prev)
            }
    }

    /** 全量读取,保留 base 中的已装模块与设备频率。 */
    private suspend fun refreshFull(base: AppState.Data): AppState.Data {
        return readAll().copy(installedModules = base.installedModules, deviceFreqs = base.deviceFreqs)
    }

    /** 轻量读取:在读完时的当前 Data 上只刷新充电数据(及传入的已装模块),全量读取的结果与已读的充电历史保留。 */
    private suspend fun readLight(installed: List<String>? = null): AppState =
        coroutineScope {
            // The charge read finishes before the current state is taken, so history and modules
            // come from the state at the moment of writing; if that state is not Data it is
            // returned unchanged.
            val c = async { readAllCharge() }
            val charge = c.await()
            val cur = _state.value as? AppState.Data ?: return@coroutineScope _state.value
            cur.copy(charge = charge.copy(history = cur.charge.history), installedModules = installed ?: cur.installedModules)
        }

    /** 全量读取:各数据源并发读取后组装 Data;已读的充电历史沿用。 */
    internal suspend fun readAll(): AppState.Data {
        // 预热 su 通道;失败忽略。
        try {
            // Failure here is ignored; the reads below still run.
            com.welsalio.toolbox.root.RootExecutor.prefetch(ModulePaths.PREFETCH)
        } catch (_: Throwable) {}
        return coroutineScope {
            // The seven reads run concurrently; inside coroutineScope a failure in one cancels the
            // rest and propagates to the caller.
            val c = async { readAllCharge() }
            val s = async { readAllSoc() }
            val f = async { readAllFan() }
            val br = async { readAllBrightness() }
            val fp = async { readAllFpsRec() }
            val w = async { readAllWifi() }
            val si = async { readAllSystem() }
            // Charge history is copied from whatever Data is current at assembly time; installed
            // modules and device freqs stay at Data defaults for callers to overlay.
            AppState.Data(
                charge = c.await().let { ch -> (_state.value as? AppState.Data)?.let { ch.copy(history = it.charge.history) } ?: ch },
                soc = s.await(),
                fan = f.await(),
                brightness = br.await(),
                fps = fp.await(),
                system = si.await(),
                wifi = w.await(),
            )
        }
    }

    /** 充电历史按需读取;已就绪则不重读。 */
    fun loadChargeHistory() {
        viewModelScope.launch {
            val prev = _state.value as? AppState.Data ?: return@launch
            // Only a Ready history is skipped; any other history state triggers a read.
            if (prev.charge.history is com.welsalio.toolbox.data.model.ModuleState.Ready) return@launch
            val h = com.welsalio.toolbox.data.source.ChargeSource.readHistory()
            // The state is read again after the suspending read, so changes made by polling
            // meanwhile are kept.
            val cur = _state.value as? AppState.Data ?: return@launch
            _state.value = cur.copy(charge = cur.charge.copy(history = h))
        }
    }

    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }
}
