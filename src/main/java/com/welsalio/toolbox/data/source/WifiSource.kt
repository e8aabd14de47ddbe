/*
 * Collects the state of the wifi_switcher root module through RootExecutor: its JSON config, a
 * runtime snapshot from a shell probe and the tail of its log. readAll checks the module directory
 * first. If it is absent, config and runtime are Missing; otherwise the three reads run
 * concurrently. Config parsing falls back to fixed defaults for absent or out-of-range values.
 * Runtime parsing turns the marker-delimited shell output into a WifiRuntime, or into an Error
 * when the text cannot be recognised.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.data.model.WifiConfig
import com.welsalio.toolbox.data.model.WifiNetwork
import com.welsalio.toolbox.data.model.WifiRuntime
import com.welsalio.toolbox.data.model.WifiState
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

object WifiSource {

    suspend fun readAll(): WifiState = coroutineScope {
        val hasModule = RootExecutor.fileExists("/data/adb/modules/wifi_switcher/")
        if (!hasModule) {
            WifiState(
                config = ModuleState.Missing("模块未安装"),
                runtime = ModuleState.Missing("模块未安装"),
                logTail = null,
            )
        } else {
            // The three reads are independent, so they start together. coroutineScope waits for
            // all of them, and a failure in one cancels the rest.
            val configDeferred = async { readConfig() }
            val runtimeDeferred = async { readRuntime() }
            val logDeferred = async { readLogTail() }
            WifiState(
                config = configDeferred.await(),
                runtime = runtimeDeferred.await(),
                logTail = logDeferred.await(),
            )
        }
    }

    suspend fun readConfig(): ModuleState<WifiConfig> =
        readJson("/data/adb/modules/wifi_switcher/wifi_switcher.conf", ::parseConfig)

    private fun parseConfig(raw: String): WifiConfig {
        val obj = JSONObject(raw)

        // networks 数组：逐条解析，跳过无效条目
        val networksArr = obj.optJSONArray("networks")
        val networks = if (networksArr != null) parseNetworks(networksArr) else emptyList()

        // A parsed value is kept only if it is in range. scan_interval must be positive, so 0
        // becomes 120. The RSSI thresholds must be zero or negative, so 10 becomes -70 or -80.
        return WifiConfig(
            enabled = obj.optBoolCompat("enabled") ?: true,
            scanInterval = obj.optIntValue("scan_interval")?.takeIf { it > 0 } ?: 120,
            rssiThreshold = obj.optIntValue("rssi_threshold")?.takeIf { it <= 0 } ?: -70,
            weakSignalEnabled = obj.optBoolCompat("weak_signal_enabled") ?: true,
            weakSignalThreshold = obj.optIntValue("weak_signal_threshold")?.takeIf { it <= 0 } ?: -80,
            screenOffSkip = obj.optBoolCompat("screen_off_skip") ?: true,
            networks = networks,
        )
    }

    private fun parseNetworks(arr: JSONArray): List<WifiNetwork> {
        val list = mutableListOf<WifiNetwork>()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped, as are blank or whitespace-only SSIDs. Missing
            // priority defaults to 1 and min_rssi to -70. Duplicate SSIDs are all kept.
            val item = arr.optJSONObject(i) ?: continue
            val ssid = item.optString("ssid").trim()
            if (ssid.isEmpty()) continue
            val priority = item.optIntValue("priority") ?: 1
            val minRssi = item.optIntValue("min_rssi") ?: -70
            list.add(WifiNetwork(ssid = ssid, priority = priority, minRssi = minRssi))
        }
        return list
    }

    suspend fun readRuntime(): ModuleState<WifiRuntime> {
        val result = RootExecutor.execute(runtimeCommand())
        return when (result) {
            is SuResult.Err -> ModuleState.Error(result.message)
            is SuResult.Ok -> parseRuntime(result.stdout)
        }
    }

    /**
     * The PID is printed only if the pid file holds digits only. The daemon is reported as 1 only
     * when that process answers kill -0 and its cmdline contains wifi_switcher.sh. A failing cmd
     * wifi status ends the script with its exit code before any marker is printed.
     */
    private fun runtimeCommand(): String = """
        pid=""
        if [ -f '/data/local/tmp/wifi_switcher.pid' ]; then
          pid=${"$"}(cat '/data/local/tmp/wifi_switcher.pid' 2>/dev/null)
        fi
        case "${"$"}pid" in
          ''|*[!0-9]*) pid="" ;;
        esac
        daemon=0
        if [ -n "${"$"}pid" ] && [ "${"$"}pid" -gt 0 ] 2>/dev/null && kill -0 "${"$"}pid" 2>/dev/null; then
          cmdline=${"$"}(tr '\000' ' ' < "/proc/${"$"}pid/cmdline" 2>/dev/null)
          case "${"$"}cmdline" in
            *wifi_switcher.sh*) daemon=1 ;;
          esac
        fi
        wifi_status=${"$"}(cmd wifi status 2>&1)
        status_code=${"$"}?
        [ "${"$"}status_code" -eq 0 ] || exit "${"$"}status_code"
        printf 'WIFI_PID=%s\nWIFI_DAEMON_RUNNING=%s\nWIFI_STATUS_BEGIN\n%s\nWIFI_STATUS_END\n' "${"$"}pid" "${"$"}daemon" "${"$"}wifi_status"
    """.trimIndent()

    private fun parseRuntime(raw: String): ModuleState<WifiRuntime> = runCatching {
        // Both markers must be present. Otherwise require throws, and runCatching turns this into
        // the generic parse Error.
        require(raw.contains("WIFI_STATUS_BEGIN\n"))
        require(raw.contains("\nWIFI_STATUS_END"))
        val status = raw.substringAfter("WIFI_STATUS_BEGIN\n")
            .substringBefore("\nWIFI_STATUS_END")
        val enabledPattern = Regex("(?im)^\\s*Wifi is enabled\\b")
        val disabledPattern = Regex("(?im)^\\s*Wifi is disabled\\b")
        val wifiEnabled = when {
            enabledPattern.containsMatchIn(status) -> true
            disabledPattern.containsMatchIn(status) -> false
            else -> null
        }
        val connectedSsidRx = Regex("(?im)^\\s*Wifi is connected to \\\"([^\\\"]*)\\\"")
        val rssiRx = Regex("(?i)RSSI:\\s*(-?\\d+)")
        // The status text is accepted only with an enabled/disabled line, a connected-SSID line or
        // an RSSI value. For example, "Wifi is disabled" alone gives wifiEnabled=false with null
        // SSID and RSSI.
        require(
            wifiEnabled != null ||
                connectedSsidRx.containsMatchIn(status) ||
                rssiRx.containsMatchIn(status),
        )
        // These markers are searched in the whole output. An empty WIFI_PID= line gives a null
        // pid, and any daemon value other than "1" means not running.
        val pid = Regex("(?m)^WIFI_PID=(\\d+)$").find(raw)?.groupValues?.get(1)?.toIntOrNull()
        val daemonRunning = Regex("(?m)^WIFI_DAEMON_RUNNING=(\\d+)$").find(raw)
            ?.groupValues
            ?.get(1) == "1"
        // An empty or blank quoted SSID becomes null.
        val currentSSID = connectedSsidRx.find(status)?.groupValues?.get(1)?.trim()?.ifEmpty { null }
        val currentRSSI = rssiRx.find(status)?.groupValues?.get(1)?.toIntOrNull()
        WifiRuntime(wifiEnabled, daemonRunning, pid, currentSSID, currentRSSI)
    }.fold(
        onSuccess = { ModuleState.Ready(it) },
        onFailure = { ModuleState.Error("WiFi 状态解析失败") },
    )

    suspend fun readLogTail(): String? {
        // Returns null when the log is missing, when tail fails or when its output is blank.
        if (!RootExecutor.fileExists("/data/local/tmp/wifi_switcher.log")) return null
        val result = RootExecutor.execute("tail -n 30 '/data/local/tmp/wifi_switcher.log'")
        return when (result) {
            is SuResult.Ok -> result.stdout.ifBlank { null }
            is SuResult.Err -> null
        }
    }

    /**
     * Numbers are truncated, so 2.9 gives 2, and numeric strings are trimmed first. Any other
     * type, or an absent key, gives null.
     */
    private fun JSONObject.optIntValue(key: String): Int? {
        val value = opt(key)
        return when (value) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }
    }
}
