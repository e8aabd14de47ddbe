/*
 * Drives a root-run WiFi switching shell script from the app: it writes the script's JSON config,
 * starts and stops it as a background daemon, checks whether it is running and runs a single scan,
 * all through RootExecutor shell commands. Each public suspend function holds controlLock, so
 * within this process only one runs at a time. The private *Unlocked helpers assume the lock is
 * already held and are chained inside them; saveConfig, for example, writes the file, then stops
 * the daemon, then starts it. A daemon counts as running only if the pid file names a live process
 * whose /proc cmdline contains wifi_switcher.sh, so a reused pid of an unrelated process is
 * ignored.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.WifiConfig
import com.welsalio.toolbox.data.model.WifiNetwork
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object WifiController {

    /**
     * Always removed with rmdir, never rm -r, so a non-empty directory is left in place and the
     * stop, start and scan commands report failure instead of deleting its contents.
     */
    private const val WIFI_LOCK_DIR = "/data/local/tmp/wifi_switcher.lock"
    /**
     * These three temp files are deleted along with the pid file after every stop, before every
     * start, and after a one-shot scan that still owns the pid file.
     */
    private const val WIFI_TMP_NETS = "/data/local/tmp/.ws_nets"
    private const val WIFI_TMP_RAW = "/data/local/tmp/.ws_raw"
    private const val WIFI_TMP_SCAN = "/data/local/tmp/.ws_scan"

    /**
     * Mutex is not reentrant, so code running under it must call only the *Unlocked helpers and
     * never the public methods, or it would suspend forever. It orders calls in this process only.
     */
    private val controlLock = Mutex()

    /**
     * SSID validation runs first, so an invalid network fails the call before anything is written.
     * If stop or start fails, the new config is already saved on disk.
     */
    suspend fun saveConfig(config: WifiConfig): Result<String> = controlLock.withLock {
        val networks = try {
            normalizeNetworks(config)
        } catch (e: IllegalArgumentException) {
            // withLock is inline, so this return leaves saveConfig directly and the mutex is still
            // released.
            return Result.failure(e)
        }
        // Out-of-range numbers are clamped, not rejected. For example, scanInterval 5 becomes 10
        // and rssiThreshold -20 becomes -30.
        val safe = JSONObject()
            .put("enabled", config.enabled)
            .put("scan_interval", config.scanInterval.coerceIn(10, 300))
            .put("rssi_threshold", config.rssiThreshold.coerceIn(-90, -30))
            .put("weak_signal_enabled", config.weakSignalEnabled)
            .put("weak_signal_threshold", config.weakSignalThreshold.coerceIn(-90, -30))
            .put("screen_off_skip", config.screenOffSkip)
        val arr = JSONArray()
        networks.forEach { n ->
            arr.put(JSONObject().put("ssid", n.ssid).put("priority", n.priority).put("min_rssi", n.minRssi))
        }
        safe.put("networks", arr)

        // The file is written before the restart, so the daemon started below reads the new
        // values.
        when (val write = RootExecutor.writeFile("/data/adb/modules/wifi_switcher/wifi_switcher.conf", safe.toString())) {
            is SuResult.Err -> return Result.failure(IllegalStateException("写入 WiFi 配置失败：${write.message}"))
            is SuResult.Ok -> Unit
        }
        // If the old daemon does not exit within its roughly 10 second wait, the call fails here
        // and no new daemon is started.
        when (val stop = stopDaemonUnlocked()) {
            is SuResult.Err -> return Result.failure(IllegalStateException("配置已保存，但停止旧守护失败：${stop.message}"))
            is SuResult.Ok -> Unit
        }
        when (val start = startDaemonUnlocked()) {
            is SuResult.Err -> return Result.failure(IllegalStateException("配置已保存，但启动守护失败：${start.message}"))
            is SuResult.Ok -> Unit
        }
        Result.success("已保存并重启 WiFi 守护")
    }

    /**
     * The success value is the helper's status text, which reads differently for an already
     * running daemon and a newly started one.
     */
    suspend fun startDaemon(): Result<String> = controlLock.withLock {
        when (val result = startDaemonUnlocked()) {
            is SuResult.Ok -> Result.success(result.stdout)
            is SuResult.Err -> Result.failure(IllegalStateException("启动 WiFi 守护失败：${result.message}"))
        }
    }

    suspend fun stopDaemon(): Result<String> = controlLock.withLock {
        when (val result = stopDaemonUnlocked()) {
            is SuResult.Ok -> Result.success(result.stdout)
            is SuResult.Err -> Result.failure(IllegalStateException("停止 WiFi 守护失败：${result.message}"))
        }
    }

    /**
     * The scan runs only after every gate passes, in this order: the daemon is not running, the
     * config is enabled, WiFi is on, the screen is awake unless screen_off_skip is false, and any
     * leftover lock is cleared.
     */
    suspend fun scanOnce(): Result<String> = controlLock.withLock {
        val daemonState = when (val state = RootExecutor.execute(daemonProbeCommand())) {
            is SuResult.Ok -> state.stdout
            is SuResult.Err -> return Result.failure(IllegalStateException("检查 WiFi 守护状态失败：${state.message}"))
        }
        // A running daemon already scans on its own, so this counts as success rather than an
        // error.
        if (daemonState.contains("WIFI_DAEMON_RUNNING=1")) {
            return Result.success("WiFi 守护运行中，已有自动扫描；无需再启动单次扫描")
        }

        val conf = when (val result = RootExecutor.readFile("/data/adb/modules/wifi_switcher/wifi_switcher.conf")) {
            is SuResult.Ok -> try {
                JSONObject(result.stdout)
            } catch (e: Exception) {
                return Result.failure(IllegalStateException("WiFi 配置格式错误", e))
            }
            is SuResult.Err -> return Result.failure(IllegalStateException("读取 WiFi 配置失败：${result.message}"))
        }
        // A missing "enabled" key is treated as enabled.
        if (!conf.optBoolean("enabled", true)) {
            return Result.failure(IllegalStateException("WiFi 优选已禁用，无法单次扫描"))
        }

        val wifiState = when (val result = RootExecutor.execute("cmd wifi status")) {
            is SuResult.Ok -> result.stdout
            is SuResult.Err -> return Result.failure(IllegalStateException("读取 WiFi 状态失败：${result.message}"))
        }
        if (!wifiState.contains("Wifi is enabled")) {
            return Result.failure(IllegalStateException("WiFi 未开启，无法单次扫描"))
        }

        if (conf.optBoolean("screen_off_skip", true)) {
            // If this command fails or prints nothing, the scan goes ahead. Only a wakefulness
            // value other than Awake blocks it.
            val screen = RootExecutor.execute("dumpsys power | grep -m1 -o 'mWakefulness=[A-Za-z]*'")
            if (screen is SuResult.Ok && screen.stdout.isNotBlank() && screen.stdout != "mWakefulness=Awake") {
                return Result.failure(IllegalStateException("当前息屏，配置要求跳过扫描"))
            }
        }

        // A leftover lock directory would make the one-shot scan script refuse to run.
        if (RootExecutor.fileExists(WIFI_LOCK_DIR)) {
            // The probe above found no running daemon, so this call in effect only deletes the pid
            // and temp files and removes an empty lock directory.
            when (val stop = stopDaemonUnlocked()) {
                is SuResult.Err -> return Result.failure(IllegalStateException("清理 WiFi 残留锁失败：${stop.message}"))
                is SuResult.Ok -> Unit
            }
        }
        // The 40 second timeout covers up to 5 seconds of waiting for the scan to take the pid
        // file, plus the scan itself.
        return when (val result = RootExecutor.execute(scanOnceCommand(), timeoutMs = 40_000L)) {
            is SuResult.Ok -> Result.success("已完成 WiFi 单次扫描")
            is SuResult.Err -> Result.failure(IllegalStateException("WiFi 单次扫描失败：${result.message}"))
        }
    }

    /**
     * The steps are: probe for a daemon, launch the script detached, then confirm it is running.
     * An Err from any step is returned unchanged.
     */
    private suspend fun startDaemonUnlocked(): SuResult {
        val probe = when (val result = RootExecutor.execute(daemonProbeCommand())) {
            is SuResult.Ok -> result.stdout
            is SuResult.Err -> return result
        }
        // This check prevents a second copy of the script from being launched next to a live one.
        if (probe.contains("WIFI_DAEMON_RUNNING=1")) return SuResult.Ok("已在运行")

        when (val started = RootExecutor.execute(startCommand())) {
            is SuResult.Err -> return started
            is SuResult.Ok -> Unit
        }
        // The 13 second timeout leaves room for the wait command's ten one-second polls.
        val startedOut = when (val verify = RootExecutor.execute(waitForDaemonCommand(), timeoutMs = 13_000L)) {
            is SuResult.Ok -> verify.stdout
            is SuResult.Err -> return verify
        }
        // The launch command gives no useful output, so success depends only on this marker from
        // the wait step.
        return if (startedOut.contains("WIFI_DAEMON_STARTED=1")) {
            SuResult.Ok("已启动")
        } else {
            SuResult.Err("启动命令已返回，但未检测到 WiFi 守护进程")
        }
    }

    /**
     * A signal is sent only when the pid file holds a number that names a live wifi_switcher.sh
     * process. The command then waits up to 10 seconds for that process to exit. If it is still
     * alive, the command exits 1 and leaves the pid file, temp files and lock directory in place.
     * A failed rmdir is an error only if the lock directory still exists afterwards.
     */
    private suspend fun stopDaemonUnlocked(): SuResult {
        return RootExecutor.execute(
            "running=0\n" +
            "if [ -f '/data/local/tmp/wifi_switcher.pid' ]; then\n" +
            "  pid=$(cat '/data/local/tmp/wifi_switcher.pid' 2>/dev/null)\n" +
            "  case \"\$pid\" in\n" +
            "    ''|*[!0-9]*) pid=\"\" ;;\n" +
            "  esac\n" +
            "  if [ -n \"\$pid\" ] && [ \"\$pid\" -gt 0 ] 2>/dev/null && kill -0 \"\$pid\" 2>/dev/null; then\n" +
            "    cmdline=$(tr '\\000' ' ' < \"/proc/\$pid/cmdline\" 2>/dev/null)\n" +
            "    case \"\$cmdline\" in\n" +
            "      *wifi_switcher.sh*) kill \"\$pid\" 2>/dev/null; running=1 ;;\n" +
            "    esac\n" +
            "  fi\n" +
            "fi\n" +
            "if [ \"\$running\" -eq 1 ]; then\n" +
            "  count=0\n" +
            "  while kill -0 \"\$pid\" 2>/dev/null && [ \"\$count\" -lt 10 ]; do\n" +
            "    sleep 1\n" +
            "    count=$((count + 1))\n" +
            "  done\n" +
            "  if kill -0 \"\$pid\" 2>/dev/null; then\n" +
            "    printf '%s\\n' 'WiFi 守护未退出，保留锁目录' >&2\n" +
            "    exit 1\n" +
            "  fi\n" +
            "fi\n" +
            "rm -f '/data/local/tmp/wifi_switcher.pid' '${WIFI_TMP_SCAN}' '${WIFI_TMP_NETS}' '${WIFI_TMP_RAW}'\n" +
            "rmdir '${WIFI_LOCK_DIR}' 2>/dev/null || { [ ! -d '${WIFI_LOCK_DIR}' ] || exit 1; }\n" +
            "if [ \"\$running\" -eq 1 ]; then\n" +
            "  printf '%s\\n' '已停止'\n" +
            "else\n" +
            "  printf '%s\\n' '未运行，已清理残留文件'\n" +
            "fi",
            timeoutMs = 13_000L,
        )
    }

    /**
     * If the lock directory exists and a live daemon owns the pid file, the command prints the
     * running marker and stops. Otherwise it treats the lock as stale and removes it with rmdir,
     * failing if the directory is not empty. setsid and nohup let the script outlive this root
     * shell. Its output is discarded, so waitForDaemonCommand has to confirm the start.
     */
    private fun startCommand(): String {
        return "if [ -d '${WIFI_LOCK_DIR}' ]; then\n" +
            "  pid=\"\"\n" +
            "  [ -f '/data/local/tmp/wifi_switcher.pid' ] && pid=$(cat '/data/local/tmp/wifi_switcher.pid' 2>/dev/null)\n" +
            "  case \"\$pid\" in ''|*[!0-9]*) pid=\"\" ;; esac\n" +
            "  if [ -n \"\$pid\" ] && kill -0 \"\$pid\" 2>/dev/null; then\n" +
            "    cmdline=$(tr '\\000' ' ' < \"/proc/\$pid/cmdline\" 2>/dev/null)\n" +
            "    case \"\$cmdline\" in *wifi_switcher.sh*) printf '%s\\n' 'WIFI_DAEMON_RUNNING=1'; exit 0 ;; esac\n" +
            "  fi\n" +
            "  rmdir '${WIFI_LOCK_DIR}' 2>/dev/null || { printf '%s\\n' 'WiFi 锁目录非空，不能自动清理' >&2; exit 1; }\n" +
            "fi\n" +
            "rm -f '/data/local/tmp/wifi_switcher.pid' '${WIFI_TMP_SCAN}' '${WIFI_TMP_NETS}' '${WIFI_TMP_RAW}'\n" +
            "setsid nohup sh '/data/adb/modules/wifi_switcher/wifi_switcher.sh' >/dev/null 2>&1 &"
    }

    /**
     * The command refuses to run while the lock path exists. It checks the pid file once a second,
     * up to 5 times, for the background scan's own pid. If that pid never appears, the scan did
     * not get the lock, and the command waits for it and fails. Cleanup happens only if the pid
     * file still holds that pid, and the command exits with the scan's own exit code.
     */
    private fun scanOnceCommand(): String {
        return "[ ! -e '${WIFI_LOCK_DIR}' ] || { printf '%s\\n' '锁目录被占用，请稍后重试' >&2; exit 1; }\n" +
            "sh '/data/adb/modules/wifi_switcher/wifi_switcher.sh' --once &\n" +
            "scan_pid=$!\n" +
            "count=0\n" +
            "while [ \"\$count\" -lt 5 ]; do\n" +
            "  pid=\"\"\n" +
            "  [ -f '/data/local/tmp/wifi_switcher.pid' ] && pid=$(cat '/data/local/tmp/wifi_switcher.pid' 2>/dev/null)\n" +
            "  [ \"\$pid\" = \"\$scan_pid\" ] && break\n" +
            "  sleep 1\n" +
            "  count=$((count + 1))\n" +
            "done\n" +
            "if [ \"\$pid\" != \"\$scan_pid\" ]; then\n" +
            "  wait \"\$scan_pid\"\n" +
            "  printf '%s\\n' '单次扫描未获得锁，未执行扫描' >&2\n" +
            "  exit 1\n" +
            "fi\n" +
            "wait \"\$scan_pid\"\n" +
            "rc=$?\n" +
            "current_pid=$(cat '/data/local/tmp/wifi_switcher.pid' 2>/dev/null)\n" +
            "[ \"\$current_pid\" = \"\$scan_pid\" ] || { printf '%s\\n' '扫描完成后 PID 已改变，保留当前锁' >&2; exit 1; }\n" +
            "rm -f '/data/local/tmp/wifi_switcher.pid' '${WIFI_TMP_SCAN}' '${WIFI_TMP_NETS}' '${WIFI_TMP_RAW}'\n" +
            "rmdir '${WIFI_LOCK_DIR}' 2>/dev/null || { printf '%s\\n' '单次扫描锁清理失败' >&2; exit 1; }\n" +
            "exit \"\$rc\""
    }

    /**
     * The command polls once a second, up to ten times. It prints STARTED=1 as soon as a matching
     * live process appears, or STARTED=0 after the last try.
     */
    private fun waitForDaemonCommand(): String {
        return "i=0\n" +
            "while [ \"\$i\" -lt 10 ]; do\n" +
            "  pid=\"\"\n" +
            "  [ -f '/data/local/tmp/wifi_switcher.pid' ] && pid=$(cat '/data/local/tmp/wifi_switcher.pid' 2>/dev/null)\n" +
            "  case \"\$pid\" in ''|*[!0-9]*) pid=\"\" ;; esac\n" +
            "  if [ -n \"\$pid\" ] && kill -0 \"\$pid\" 2>/dev/null; then\n" +
            "    cmdline=$(tr '\\000' ' ' < \"/proc/\$pid/cmdline\" 2>/dev/null)\n" +
            "    case \"\$cmdline\" in *wifi_switcher.sh*) printf '%s\\n' 'WIFI_DAEMON_STARTED=1'; exit 0 ;; esac\n" +
            "  fi\n" +
            "  sleep 1\n" +
            "  i=$((i + 1))\n" +
            "done\n" +
            "printf '%s\\n' 'WIFI_DAEMON_STARTED=0'\n" +
            "exit 1"
    }

    /**
     * The command always prints exactly one line, WIFI_DAEMON_RUNNING=0 or WIFI_DAEMON_RUNNING=1.
     * A missing, empty or non-numeric pid counts as not running.
     */
    private fun daemonProbeCommand(): String {
        return "pid=\"\"\n" +
            "if [ -f '/data/local/tmp/wifi_switcher.pid' ]; then\n" +
            "  pid=$(cat '/data/local/tmp/wifi_switcher.pid' 2>/dev/null)\n" +
            "fi\n" +
            "case \"\$pid\" in\n" +
            "  ''|*[!0-9]*) pid=\"\" ;;\n" +
            "esac\n" +
            "running=0\n" +
            "if [ -n \"\$pid\" ] && [ \"\$pid\" -gt 0 ] 2>/dev/null && kill -0 \"\$pid\" 2>/dev/null; then\n" +
            "  cmdline=$(tr '\\000' ' ' < \"/proc/\$pid/cmdline\" 2>/dev/null)\n" +
            "  case \"\$cmdline\" in\n" +
            "    *wifi_switcher.sh*) running=1 ;;\n" +
            "  esac\n" +
            "fi\n" +
            "printf 'WIFI_DAEMON_RUNNING=%s\\n' \"\$running\""
    }

    /**
     * Names are trimmed before they are checked and deduplicated. distinctBy keeps the first
     * entry, so " Home" and "Home" both become "Home" and the second entry's priority and minRssi
     * are dropped. require throws IllegalArgumentException, which saveConfig turns into a failure.
     */
    private fun normalizeNetworks(config: WifiConfig): List<WifiNetwork> {
        return config.networks.map { network ->
            val ssid = network.ssid.trim()
            require(isSupportedSsid(ssid)) {
                "SSID 不能为空、长度需为 1-32 字节，且不能包含引号、换行或 |"
            }
            network.copy(
                ssid = ssid,
                priority = network.priority.coerceIn(1, 99),
                minRssi = network.minRssi.coerceIn(-90, -30),
            )
        }.distinctBy { it.ssid }
    }

    private fun isSupportedSsid(ssid: String): Boolean {
        // The limit counts UTF-8 bytes, not characters. For example, 11 three-byte CJK characters
        // make 33 bytes and are rejected.
        val bytes = ssid.toByteArray(Charsets.UTF_8)
        if (ssid.isEmpty() || bytes.size > 32) return false
        // Any control character below code 32 is rejected, as well as the double quote and the
        // pipe.
        return ssid.none { ch ->
            ch == '"' || ch == '\n' || ch == '\r' || ch == '|' || ch.code < 32
        }
    }
}
