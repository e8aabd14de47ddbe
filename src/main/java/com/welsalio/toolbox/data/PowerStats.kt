package com.welsalio.toolbox.data

import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import kotlin.math.abs

/** 一次采样：电池电流/电压/状态 @@ 前台包名 @@ /proc/stat 总时间与空闲时间。 */
private suspend fun PowerStats.sample(): RawSample? {
    val state = "/data/system/schedbrain/state"
    // The awk step sums the first eight /proc/stat counters into a total and prints idle plus
    // iowait.
    val cmd = "B=/sys/class/power_supply/battery; " +
        "echo \"I=\$(cat \$B/current_now 2>/dev/null)\"; " +
        "echo \"V=\$(cat \$B/voltage_now 2>/dev/null)\"; " +
        "echo \"S=\$(cat \$B/status 2>/dev/null)\"; " +
        "echo '@@'; " +
        "if [ -f $state ]; then grep -m1 '^TOP ' $state | cut -d' ' -f2; " +
        "else dumpsys window 2>/dev/null | grep -m1 mCurrentFocus | sed -n 's/.*u[0-9][0-9]* \\([^ /]*\\)\\/.*/\\1/p'; fi; " +
        "echo '@@'; " +
        "head -1 /proc/stat | awk '{t=0; for(i=2;i<=9;i++) t+=\$i; print t, \$5+\$6}'"
    // A result that is not Ok, including a timeout after 8000 ms, yields no sample.
    val result = RootExecutor.execute(cmd, 8000L)
    if (result !is SuResult.Ok) return null
    val parts = result.stdout.split("@@")

    var currentMa = 0
    var voltRaw = 0L
    var status = ""
    for (line in (parts.getOrNull(0) ?: "").lineSequence()) {
        when {
            line.startsWith("I=") -> currentMa = line.removePrefix("I=").trim().toLongOrNull()?.toInt() ?: 0
            line.startsWith("V=") -> voltRaw = line.removePrefix("V=").trim().toLongOrNull() ?: 0L
            line.startsWith("S=") -> status = line.removePrefix("S=").trim()
        }
    }
    // An unreadable current or voltage parses as 0, and the sample is then dropped.
    if (currentMa == 0 || voltRaw == 0L) return null
    // 电流按 µA 上报时换算为 mA
    if (currentMa > 10000 || currentMa < -10000) currentMa /= 1000
    // 电压按 µV 上报时换算为 V
    val volts = if (voltRaw > 100000L) voltRaw / 1E6 else voltRaw.toDouble()
    // Any status other than "Discharging", including an empty one, counts as charging.
    val charging = !status.equals("Discharging", ignoreCase = true)

    // 前台包名：第一行含 '.' 且不含空格的内容
    val top = (parts.getOrNull(1) ?: "").lineSequence()
        .map { it.trim() }
        .firstOrNull { it.contains('.') && !it.contains(' ') } ?: ""

    // CPU 总时间 / 空闲时间，总时间无效时为 null
    val cpu = Regex("\\s+").split((parts.getOrNull(2) ?: "").trim())
        .takeIf { it.size >= 2 }
        ?.let { (it[0].toLongOrNull() ?: 0L) to (it[1].toLongOrNull() ?: 0L) }
        ?.takeIf { it.first > 0L }

    // For example, 500 mA at 3.85 V gives 1.925 W. The current's sign is discarded, so only the
    // charging flag shows direction.
    return RawSample(abs(currentMa), volts, abs(currentMa) / 1000.0 * volts, charging, top, cpu)
}
