package com.welsalio.toolbox.data.source

import android.util.Base64
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult

/**
 * 重启后保持 zram 压缩算法。
 *
 * 原理：写一个开机脚本到 /data/adb/service.d/，开机后执行它。
 * 该脚本读一个配置文件里用户选的算法，先 swapoff 旧设备，reset 后写入新算法、resize、
 * mkswap、swapon 一套标准流程把 zram 建回去。
 *
 * 安全：swapoff 会把已换出的匿名页全部读回内存，所以脚本里加安全判断——
 * 只有「swap 已用量不超过 MemAvailable 且不超过硬上限」才操作；否则跳过本次。
 *
 * 文件全部用 base64 中转，避免 shell/heredoc 转义问题。
 */
object ZramPersist {

    /**
     * The boot script hardcodes this same path and reads only its first line, with spaces, CR and
     * LF stripped, so the two must be changed together.
     */
    private const val CONF = "/data/adb/zram_algo.conf"
    /**
     * Mirrors the SAFE_USED_KB literal inside the script: 6,291,456 KB is 6 × 1024 × 1024, i.e. 6
     * GiB of used zram0 swap, above which the script skips the switch.
     */
    private const val SAFE_USED_KB = 6_291_456L
    /**
     * Rewritten in full on every enable(), so script changes take effect on the next enable.
     */
    private const val SCRIPT = "/data/adb/service.d/zram_algo.sh"
    private const val SERVICE_D = "/data/adb/service.d"

    /** 当前状态：service.d 是否可用 + 已保存的算法（空=未开启）+ 最近一次执行日志。 */
    suspend fun state(): State {
        // Three sections are separated by '@@' markers, for example "SUP\n@@\nlz4\n@@\n<log
        // lines>". The trailing `true` keeps the exit status 0 when the conf or log file is
        // missing.
        val cmd = "[ -d $SERVICE_D ] && echo SUP || echo NOSUP; echo '@@'; " +
            "cat $CONF 2>/dev/null; echo '@@'; " +
            "tail -3 /data/local/tmp/zram_persist.log 2>/dev/null; true"
        val r = RootExecutor.execute(cmd, timeoutMs = 6_000)
        // Any root failure collapses to the default State: unsupported, nothing enabled, no log.
        if (r !is SuResult.Ok) return State()
        val parts = r.stdout.split("@@")
        // getOrNull keeps truncated output from throwing, and a missing conf yields an empty
        // enabledAlgo.
        return State(
            supported = parts.getOrNull(0)?.trim() == "SUP",
            enabledAlgo = parts.getOrNull(1)?.trim().orEmpty(),
            lastLog = parts.getOrNull(2)?.trim().orEmpty(),
        )
    }

    /**
     * The defaults double as the "root query failed" value returned by state().
     */
    data class State(
        val supported: Boolean = false,
        val enabledAlgo: String = "",
        val lastLog: String = "",
    )

    /** 开启：记录算法 + 写入开机脚本。 */
    suspend fun enable(algo: String): Result<String> {
        /**
         * Rejected before any shell work. The stored value is trimmed below, but the success
         * message uses the untrimmed input.
         */
        if (algo.isBlank()) return Result.failure(IllegalArgumentException("算法为空"))
        val script = buildScript()
        /**
         * NO_WRAP Base64 has no quotes or newlines, so the payload sits inside single quotes
         * without escaping.
         */
        val scriptB64 = Base64.encodeToString(script.toByteArray(), Base64.NO_WRAP)
        /**
         * The conf body is the algorithm plus a newline, for example "lz4\n", matching the
         * script's `head -1`.
         */
        val confB64 = Base64.encodeToString(("${algo.trim()}\n").toByteArray(), Base64.NO_WRAP)
        /**
         * Steps are chained with &&, so OK is printed only if every step succeeded.
         */
        val cmd = buildString {
            append("mkdir -p $SERVICE_D && ")
            // printf '%s' prints the payload literally, without treating % or backslashes as
            // format sequences.
            append("printf '%s' '$confB64' | base64 -d > $CONF && ")
            append("printf '%s' '$scriptB64' | base64 -d > $SCRIPT && ")
            // 755 lets the boot runner execute the script, and 644 leaves the conf as plain data.
            append("chmod 755 $SCRIPT && chmod 644 $CONF && echo OK")
        }
        return when (val r = RootExecutor.execute(cmd, timeoutMs = 10_000)) {
            is SuResult.Ok -> if (r.stdout.contains("OK"))
                Result.success("重启后会自动恢复为 $algo")
            else Result.failure(IllegalStateException("写入失败"))
            is SuResult.Err -> Result.failure(IllegalStateException(r.message))
        }
    }

    /** 关闭：删除配置让开机脚本跳过（恢复系统默认算法）。 */
    suspend fun disable(): Result<String> {
        // Only the conf is removed; the script stays but exits at its `[ -f CONF ]` check. rm -f
        // makes repeated disables succeed.
        val r = RootExecutor.execute("rm -f $CONF && echo OK", timeoutMs = 6_000)
        return when (r) {
            is SuResult.Ok -> Result.success("已关闭：重启后使用系统默认算法")
            is SuResult.Err -> Result.failure(IllegalStateException(r.message))
        }
    }

    /** 生成开机脚本内容。 */
    private fun buildScript(): String = """
#!/system/bin/sh
# 由「HyperOS 工具箱」写入：开机后把 zram 压缩算法恢复成用户选择。
# 删除本文件或在 App 里关闭「重启后保持」即可恢复系统默认。
CONF=/data/adb/zram_algo.conf
LOG=/data/local/tmp/zram_persist.log
SAFE_USED_KB=6291456

log() { echo "${'$'}(date '+%m-%d %H:%M:%S') ${'$'}1" >> ${'$'}LOG; }

[ -f "${'$'}CONF" ] || exit 0
TARGET=${'$'}(head -1 "${'$'}CONF" | tr -d ' \r\n')
[ -n "${'$'}TARGET" ] || exit 0

# 等 zram0 挂载（最多 60 秒），抢在系统大量换出之前
i=0
while [ ${'$'}i -lt 600 ]; do
  grep -q zram0 /proc/swaps 2>/dev/null && break
  i=${'$'}((i + 1)); sleep 0.1
done
grep -q zram0 /proc/swaps 2>/dev/null || { log "skip: zram0 未挂载"; exit 0; }

CUR=${'$'}(sed -n 's/.*\[\(.*\)\].*/\1/p' /sys/block/zram0/comp_algorithm)
[ "${'$'}CUR" = "${'$'}TARGET" ] && exit 0

# 安全判断：swapoff 会把已换出的页面全部读回内存，所以要求"可用内存 >= 待换回量"。
# 单纯用固定阈值（比如 2GB）在开机 late_start 阶段经常被误拦——那时 swap 已用往往已超 2GB，
# 但 MemAvailable 通常还有好几个 G（page cache 可回收），实际是安全的。
USED=${'$'}(awk '/zram0/ {print ${'$'}4}' /proc/swaps)
[ -n "${'$'}USED" ] || USED=0
AVAIL=${'$'}(awk '/MemAvailable/{print ${'$'}2}' /proc/meminfo)
[ -n "${'$'}AVAIL" ] || AVAIL=0
if [ "${'$'}AVAIL" -lt "${'$'}USED" ]; then
  sync; echo 3 > /proc/sys/vm/drop_caches 2>/dev/null; sleep 1
  AVAIL=${'$'}(awk '/MemAvailable/{print ${'$'}2}' /proc/meminfo)
fi
# 硬上限兜底：待换回量本身过大时不动，避免开机就长时间卡死
if [ "${'$'}USED" -gt "${'$'}SAFE_USED_KB" ] || [ "${'$'}AVAIL" -lt "${'$'}USED" ]; then
  log "skip: 待换回 $((USED / 1024))MB / 可用 $((AVAIL / 1024))MB，不满足安全条件，本次不改"
  exit 0
fi

SIZE=${'$'}(cat /sys/block/zram0/disksize)
echo 3 > /proc/sys/vm/drop_caches 2>/dev/null

if ! swapoff /dev/block/zram0 2>/dev/null; then
  log "FAIL swapoff"
  swapon /dev/block/zram0 2>/dev/null
  exit 0
fi
echo 1 > /sys/block/zram0/reset 2>/dev/null

if ! echo "${'$'}TARGET" > /sys/block/zram0/comp_algorithm 2>/dev/null; then
  log "FAIL 设置 ${'$'}TARGET 失败，回滚"
  echo "${'$'}SIZE" > /sys/block/zram0/disksize 2>/dev/null
  mkswap /dev/block/zram0 >/dev/null 2>&1
  swapon /dev/block/zram0 2>/dev/null
  exit 0
fi

echo "${'$'}SIZE" > /sys/block/zram0/disksize 2>/dev/null
mkswap /dev/block/zram0 >/dev/null 2>&1
if swapon /dev/block/zram0 2>/dev/null; then
  log "OK ${'$'}CUR -> ${'$'}TARGET"
else
  log "FAIL swapon"
fi
""".trimIndent() + "\n"
}
