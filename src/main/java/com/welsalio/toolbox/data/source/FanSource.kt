/*
 * Reads the fan module's live status and curve settings from two JSON files under its module
 * directory and combines them into a FanState. readAll first checks that the module directory
 * exists through RootExecutor, then loads both files concurrently. readLive and readCurve each
 * pass a file path and a parser to readJson. The parsers map absent or out-of-range fields to null
 * or to fixed defaults.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.FanCurve
import com.welsalio.toolbox.data.model.FanLive
import com.welsalio.toolbox.data.model.FanState
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.root.RootExecutor
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/**
 * 风扇数据源 — xiaomi_fan_control 模块。
 *
 * 两个独立 JSON 文件：
 *   - fan_state.json（实时状态）
 *   - fan_curve.json（配置）
 * 路径：/data/adb/modules/xiaomi_fan_control/webroot/、config/
 */
object FanSource {

    suspend fun readAll(): FanState = coroutineScope {
        // If the module directory is absent, neither file is read, and both halves get Missing
        // with the same message.
        if (!RootExecutor.fileExists("/data/adb/modules/xiaomi_fan_control/")) {
            val err = "模块未安装"
            return@coroutineScope FanState(ModuleState.Missing(err), ModuleState.Missing(err))
        }
        // The two reads run in parallel as children of coroutineScope, so readAll returns only
        // after both finish.
        val live = async { readLive() }
        val curve = async { readCurve() }
        FanState(live.await(), curve.await())
    }

    /** 读取 fan_state.json。 */
    suspend fun readLive(): ModuleState<FanLive> {
        val p = "/data/adb/modules/xiaomi_fan_control/webroot/fan_state.json"
        // Each integer field uses -1 as its fallback, so a negative value is treated like a
        // missing one, e.g. pwm_duty -5 gives null. A sensor_error that is blank or the text
        // "null" also becomes null.
        return readJson(p) { raw ->
            val o = JSONObject(raw)
            // 字段缺失或无效时取 null。
            FanLive(
                fanOn = if (o.has("fan_on")) o.optBoolean("fan_on") else null,
                duty = o.optInt("pwm_duty", -1).takeIf { it >= 0 },
                targetLevel = o.optInt("target_level", -1).takeIf { it >= 0 },
                actualSpeed = o.optInt("actual_speed", -1).takeIf { it >= 0 },
                tempC = o.optDouble("temp_celsius", Double.NaN).takeIf { it.isFinite() },
                zone = o.optInt("sensor_zone", -1).takeIf { it >= 0 },
                sensorError = if (o.isNull("sensor_error")) null else o.optString("sensor_error").trim().let { if (it.isEmpty() || it == "null") null else it },
                mode = o.optString("mode").ifEmpty { null },
                uptimeSec = o.optInt("uptime_sec", -1).takeIf { it >= 0 },
            )
        }
    }

    /** 读取 fan_curve.json。 */
    suspend fun readCurve(): ModuleState<FanCurve> {
        val p = "/data/adb/modules/xiaomi_fan_control/config/fan_curve.json"
        return readJson(p) { raw -> parseCurve(raw) }
    }

    /**
     * A point is skipped if it is not an object, has a non-finite temp, or has a negative duty. A
     * temp above 200 is divided by 1000, so 45000 becomes 45.0.
     */
    internal fun parseCurve(raw: String): FanCurve {
        val o = JSONObject(raw)
        val pts = mutableListOf<Pair<Double, Int>>()
        o.optJSONArray("points")?.let { arr ->
            for (i in 0 until arr.length()) {
                val pt = arr.optJSONObject(i) ?: continue
                var temp = pt.optDouble("temp", Double.NaN)
                val duty = pt.optInt("duty", -1)
                if (!temp.isFinite() || duty < 0) continue
                if (temp > 200) temp /= 1000.0 // millicelsius → °C
                pts.add(temp to duty)
            }
        }
        // sensor_zone feeds two fields: a value of 3 gives zone 3 and zoneName "3", while a
        // non-numeric name gives only zoneName. A charge_duty outside 0..98, such as 99, falls
        // back to 35.
        return FanCurve(
            zone = o.optInt("sensor_zone", -1).takeIf { it >= 0 },
            zoneName = o.optString("sensor_zone").ifEmpty { null }, // key 可能不存在或缺省 → null
            rampStep = o.optInt("ramp_step", -1).takeIf { it >= 0 },
            mode = o.optString("mode").ifEmpty { null }, // 空字符串归一化为 null
            fixedPct = o.optInt("fixed_pct", -1).takeIf { it >= 0 },
            points = pts,
            chargeBoost = o.optBoolCompat("charge_boost") ?: false,
            chargeDuty = o.optInt("charge_duty", 35).takeIf { it in 0..98 } ?: 35,
            chargeWireless = o.optBoolCompat("charge_wireless") ?: true,
        )
    }
}
