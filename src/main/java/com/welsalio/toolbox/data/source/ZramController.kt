/*
 * Reads zram0's algorithm, disk size and memory stats plus the system swap totals through one root
 * shell call, and switches the compression algorithm through a root shell script. status() joins
 * its four reads with '@@' markers, so a single stdout splits into fixed positions; any missing or
 * unparseable piece falls back to zero or empty. setAlgorithm() filters the name and runs a script
 * that checks memory headroom, then tears down and rebuilds the swap device. The script reports
 * its outcome through OK, FAIL or ROLLBACK lines, which the Kotlin side matches in a fixed order.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult

/** 读取 zram 状态并切换压缩算法。 */
object ZramController {

    /**
     * This is the sysfs directory; the script addresses the block device separately as
     * /dev/block/zram0.
     */
    private const val ZRAM = "/sys/block/zram0"

    /**
     * Every field has a default, so a failed read builds a Status with only error set.
     */
    data class Status(
        val current: String = "",
        val available: List<String> = emptyList(),
        val disksizeBytes: Long = 0,
        val origBytes: Long = 0,
        val usedBytes: Long = 0,
        val swapTotalKb: Long = 0,
        val swapUsedKb: Long = 0,
        val error: String? = null,
    ) {
        /**
         * For example, 3000 original bytes over 1000 used gives 3.0; a zero denominator yields 0
         * instead of a division.
         */
        val ratio: Float
            get() = if (usedBytes > 0) origBytes.toFloat() / usedBytes else 0f
        /**
         * Uses binary units: 4294967296 bytes gives 4.0.
         */
        val disksizeGb: Double
            get() = disksizeBytes / 1024.0 / 1024.0 / 1024.0
    }

    suspend fun status(): Status {
        // stderr is discarded, so an unreadable file leaves an empty segment and the later
        // segments keep their index.
        val cmd = "cat $ZRAM/comp_algorithm 2>/dev/null; echo '@@'; " +
            "cat $ZRAM/disksize 2>/dev/null; echo '@@'; " +
            "cat $ZRAM/mm_stat 2>/dev/null; echo '@@'; " +
            "grep -E 'SwapTotal|SwapFree' /proc/meminfo"
        return when (val r = RootExecutor.execute(cmd)) {
            is SuResult.Ok -> {
                val parts = r.stdout.split("@@")
                val algoLine = parts.getOrNull(0)?.trim().orEmpty()
                // "[zstd] lz4 lzo"：[..] 内为当前算法，按空格切出全部可选项
                val current = Regex("\\[([^]]+)]").find(algoLine)
                    ?.groupValues?.get(1) ?: ""
                // "[zstd] lz4 lzo" yields zstd, lz4 and lzo; brackets are stripped so the current
                // algorithm is also listed.
                val available = algoLine.split(Regex("\\s+"))
                    .filter { it.isNotEmpty() }.map { it.trim('[', ']') }
                val disksize = parts.getOrNull(1)?.trim()?.toLongOrNull() ?: 0L
                // mm_stat: orig_data compr_data mem_used ...
                val mm = parts.getOrNull(2)?.trim()?.split(Regex("\\s+"))
                    ?.mapNotNull { it.toLongOrNull() } ?: emptyList()
                // meminfo
                var sTotal = 0L
                var sFree = 0L
                (parts.getOrNull(3) ?: "").lineSequence().forEach { ln ->
                    val k = ln.substringBefore(':').trim()
                    // Lines without ':' give an empty value and are skipped; "SwapTotal:  4194300
                    // kB" gives 4194300.
                    val v = ln.substringAfter(':', "").trim()
                        .substringBefore(' ').toLongOrNull() ?: return@forEach
                    when (k) {
                        "SwapTotal" -> sTotal = v
                        "SwapFree" -> sFree = v
                    }
                }
                // usedBytes takes the third mm_stat number, so ratio compares original data
                // against total memory used; swap used is clamped so it never goes negative.
                Status(
                    current = current,
                    available = available,
                    disksizeBytes = disksize,
                    origBytes = mm.getOrElse(0) { 0 },
                    usedBytes = mm.getOrElse(2) { 0 },
                    swapTotalKb = sTotal,
                    swapUsedKb = (sTotal - sFree).coerceAtLeast(0),
                )
            }
            is SuResult.Err -> Status(error = r.message ?: "读取失败")
        }
    }

    /**
     * 切换压缩算法：记录原算法与大小 → swapoff → reset → 写入新算法 → 恢复大小 → mkswap → swapon，
     * 写入算法或 swapon 失败时回滚到原算法。
     * 算法名只保留字母、数字、'-' 和 '_'；执行前检查可用内存是否足以换回已换出的页面。
     */
    suspend fun setAlgorithm(algo: String): Result<String> {
        // Any other character is dropped rather than rejected, so "lz4; x" becomes "lz4x".
        val safe = algo.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        if (safe.isEmpty()) {
            return Result.failure(IllegalArgumentException("算法名不合法"))
        }
        // SIZE is read before the reset, so the same size can be written back afterwards. Headroom
        // is in MB: with 3000 available and 2500 needed, 500 is below 800, so caches are dropped
        // and memory is checked once more before giving up.
        val script = """
            OLD=${'$'}(cat $ZRAM/comp_algorithm | sed -n 's/.*\[\(.*\)\].*/\1/p')
            SIZE=${'$'}(cat $ZRAM/disksize)
            # 安全余量：swapoff 要把已换出的页面全部解压回内存，过程中系统本身还要运行，
            # 贴着"可用 == 需要"去切极易卡死或触发 OOM，所以额外留 800MB 缓冲。
            MARGIN=800
            AVAIL=${'$'}(awk '/MemAvailable/{print int(${'$'}2/1024)}' /proc/meminfo)
            NEED=${'$'}(awk '/SwapTotal/{t=${'$'}2}/SwapFree/{f=${'$'}2}END{print int((t-f)/1024)}' /proc/meminfo)
            if [ $((AVAIL - NEED)) -lt "${'$'}MARGIN" ]; then
              sync; echo 3 > /proc/sys/vm/drop_caches; sleep 2
              AVAIL=${'$'}(awk '/MemAvailable/{print int(${'$'}2/1024)}' /proc/meminfo)
              if [ $((AVAIL - NEED)) -lt "${'$'}MARGIN" ]; then
                echo "FAIL 内存余量不足：需换回 ${'$'}NEED MB，当前可用 ${'$'}AVAIL MB（安全余量 ${'$'}MARGIN MB），未做任何改动"
                exit 11
              fi
            fi
            if ! timeout 180 swapoff /dev/block/zram0 2>/dev/null; then
              echo "FAIL swapoff 失败"; swapon /dev/block/zram0 2>/dev/null; exit 12
            fi
            echo 1 > $ZRAM/reset 2>/dev/null
            echo "$safe" > $ZRAM/comp_algorithm 2>/dev/null || { echo "FAIL 设置算法失败"; echo "${'$'}OLD" > $ZRAM/comp_algorithm 2>/dev/null
              echo "${'$'}SIZE" > $ZRAM/disksize 2>/dev/null; mkswap /dev/block/zram0 >/dev/null 2>&1; swapon /dev/block/zram0 2>/dev/null; exit 14; }
            echo "${'$'}SIZE" > $ZRAM/disksize 2>/dev/null
            if ! mkswap /dev/block/zram0 >/dev/null 2>&1; then echo "FAIL mkswap 失败"; fi
            if swapon /dev/block/zram0 2>/dev/null; then
              echo "OK ${'$'}OLD -> $safe"
            else
              echo "FAIL swapon 失败，回滚中"
              echo 1 > $ZRAM/reset 2>/dev/null
              echo "${'$'}OLD" > $ZRAM/comp_algorithm 2>/dev/null
              echo "${'$'}SIZE" > $ZRAM/disksize 2>/dev/null
              mkswap /dev/block/zram0 >/dev/null 2>&1
              swapon /dev/block/zram0 2>/dev/null && echo "ROLLBACK 已回滚到 ${'$'}OLD"
              exit 13
            fi
        """.trimIndent()
        return when (val r = RootExecutor.execute(script, 200000)) {
            is SuResult.Ok -> {
                val out = r.stdout
                // Order matters. A successful swapon wins even if mkswap printed FAIL. ROLLBACK is
                // checked before FAIL because the rollback path also prints a FAIL line.
                when {
                    out.contains("OK ") -> Result.success(
                        "已切换到 $safe（" + out.lineSequence()
                            .first { it.startsWith("OK ") } + "）",
                    )
                    out.contains("ROLLBACK") -> Result.failure(
                        IllegalStateException("切换失败，已回滚"),
                    )
                    out.contains("FAIL ") -> {
                        // Only the first FAIL line is reported, with its prefix removed.
                        val line = out.lineSequence().first { it.startsWith("FAIL ") }
                        Result.failure(IllegalStateException(line.removePrefix("FAIL ").trim()))
                    }
                    else -> Result.failure(IllegalStateException("未知结果：${out.take(120)}"))
                }
            }
            is SuResult.Err -> Result.failure(IllegalStateException(r.message ?: "执行失败"))
        }
    }
}
