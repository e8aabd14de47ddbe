/*
 * Saves fan settings by reading the JSON config through root access, merging the new values into
 * the parsed object and writing the whole text back. A mutex keeps each read-merge-write cycle
 * whole, and any read, parse, validation or write failure comes back as a failed Result.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/** 风扇控制配置：读取并更新 fan_curve.json 后整体写回。 */
object FanController {

    private const val CURVE = "/data/adb/modules/xiaomi_fan_control/config/fan_curve.json"
    /**
     * Two saves at once could otherwise both read the old file, and the later write would drop the
     * earlier save's changes.
     */
    private val writeLock = Mutex()

    suspend fun saveCurveConfig(
        mode: String,
        zone: String,
        rampStep: Int,
        fixedPct: Int,
        points: List<Pair<Double, Int>>,
        chargeBoost: Boolean,
        chargeDuty: Int,
        chargeWireless: Boolean,
    ): Result<String> = writeLock.withLock {
        // A failed read returns before anything is written, so the file stays as it was.
        val existing = when (val read = RootExecutor.readFile(CURVE)) {
            is SuResult.Ok -> read.stdout
            is SuResult.Err -> return Result.failure(IllegalStateException("读取配置失败：" + read.message))
        }
        // Both a failed require and unparsable existing text end up here, so nothing is written.
        val json = runCatching {
            updatedCurveJson(existing, mode, zone, rampStep, fixedPct, points, chargeBoost, chargeDuty, chargeWireless)
        }.getOrElse { return Result.failure(IllegalStateException("配置无效：" + it.message)) }

        return when (val write = RootExecutor.writeFile(CURVE, json)) {
            is SuResult.Ok -> Result.success("已保存，约 5 秒内自动生效")
            is SuResult.Err -> Result.failure(IllegalStateException("写入失败：" + write.message))
        }
    }

    internal fun updatedCurveJson(
        existing: String,
        mode: String,
        zone: String,
        rampStep: Int,
        fixedPct: Int,
        points: List<Pair<Double, Int>>,
        chargeBoost: Boolean,
        chargeDuty: Int,
        chargeWireless: Boolean,
    ): String {
        require(mode == "curve" || mode == "fixed") { "控制模式无效" }
        require(chargeDuty in 0..98) { "充电转速需 0~98%" }

        val obj = JSONObject(existing)
        obj.put("sensor_zone", zone)
        obj.put("ramp_step", rampStep)
        obj.put("mode", mode)
        obj.put("charge_boost", chargeBoost)
        obj.put("charge_duty", chargeDuty)
        obj.put("charge_wireless", chargeWireless)
        // Only the active mode's data is updated: fixed mode leaves "points" as they were, and
        // curve mode leaves "fixed_pct".
        if (mode == "fixed") {
            obj.put("fixed_pct", fixedPct)
        } else {
            // Surplus old points are dropped, and new points past the old array's length start as
            // empty objects.
            val old = obj.optJSONArray("points")
            val arr = JSONArray()
            points.forEachIndexed { i, (temp, duty) ->
                // Reuse the existing point object so any extra fields are kept.
                val p = old?.optJSONObject(i) ?: JSONObject()
                // Temperatures are stored as integers scaled by 1000, so 45.5 becomes 45500.
                p.put("temp", (temp * 1000.0).roundToInt())
                p.put("duty", duty)
                arr.put(p)
            }
            obj.put("points", arr)
        }
        return obj.toString()
    }
}
