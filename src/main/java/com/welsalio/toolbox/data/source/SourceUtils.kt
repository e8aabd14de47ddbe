/*
 * Shared helpers for data sources. readJson turns a root file read plus a caller-supplied parser
 * into a ModuleState. optBoolCompat reads booleans that may be stored as other types.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult

import org.json.JSONObject

/**
 * 通过 root 读取文件并用 parse 解析 JSON
 * 读取失败或解析失败/返回 null 时返回 Error
 */
internal suspend fun <T> readJson(path: String, parse: (String) -> T?): ModuleState<T> =
    when (val result = RootExecutor.readFile(path)) {
        is SuResult.Ok -> {
            // Any exception thrown by parse becomes null here, so a throw and a null return both
            // give the same parse-failure error.
            val parsed = runCatching { parse(result.stdout) }.getOrNull()
            if (parsed != null) ModuleState.Ready(parsed)
            else ModuleState.Error("JSON 解析失败")
        }
        is SuResult.Err -> ModuleState.Error(result.message)
    }

/**
 * 兼容布尔值可能以 Boolean、数字(0/1) 或字符串形式出现
 */
internal fun JSONObject.optBoolCompat(key: String): Boolean? {
    val v = opt(key) ?: return null
    // An explicit JSON null falls to else and yields null. A number such as 0.5 truncates to 0 and
    // reads as false. Strings other than "1" or any-case "true" give false, not null.
    return when (v) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v == "1" || v.equals("true", ignoreCase = true)
        else -> null
    }
}
