package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.Shell
import com.welsalio.toolbox.data.model.GameBypass
import com.welsalio.toolbox.data.model.LearnEntry
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.ui.components.AccentButton
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.mintMain
import com.welsalio.toolbox.ui.theme.primary
import com.welsalio.toolbox.ui.theme.textSub
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Text

@Composable
private fun NightChargeCard(
    destUa: MutableState<String>, loading: MutableState<Boolean>,
    result: MutableState<Result<String>?>, nightChargeState: MutableState<Boolean?>,
    currentA: MutableState<Double?>, setupResult: MutableState<Result<String>?>,
    setupBusy: MutableState<Boolean>
) {
    // The scope is tied to this composition, so leaving the screen cancels any save still running.
    val scope = rememberCoroutineScope()
    ToolCard(
        title = "🌙 夜间限流充电", subtitle = "保电池寿命", defaultExpanded = true, content = {
            // 状态行
            val ns = nightChargeState.value
            Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The dot is filled only when the state is true. False and null both leave it
                // transparent.
                Box(Modifier.size(9.dp).background(if (ns == true) mintMain else Color.Transparent, shape = CircleShape) // 状态点
                ) { if (ns != true) Text("", fontSize = 1.sp) }
                Spacer(Modifier.width(7.dp))
                Text(
                    if (ns == true) "开机/设置后自动启用" else "未在限电流（不损害电池，可按频率调本值）",
                    color = textSub, fontSize = 11.5.sp,
                )
            }
            Text("目标限电流（安培，模块：停夜充调低，开→设为此值）", color = textSub, fontSize = 11.sp)
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = destUa.value,
                onValueChange = { destUa.value = it },
                label = { Text("用户期望限流值（A）") },
                placeholder = { Text("例 1") },
                enabled = !loading.value,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                textStyle = androidx.compose.ui.text.TextStyle(fontFamily = FontFamily.Monospace),
            )
            Spacer(Modifier.height(8.dp))
            AccentButton(
                text = when { loading.value -> "保存中…"; ns == true -> "更新限流"; else -> "保存并开启" },
                enabled = !loading.value,
            ) {
                // 输入在启动协程前校验
                val dest = destUa.value.toIntOrNull()
                // toIntOrNull rejects blank text and decimals such as "1.5". Only whole amps are
                // sent, and a bad entry never starts the coroutine.
                if (dest == null) {
                    result.value = Result.failure(IllegalArgumentException("请输入有效限流值"))
                } else {
                    scope.launch {
                        // loading disables both the field and the button, so a second save cannot
                        // start while one is in flight.
                        loading.value = true
                        val r = Shell.setNightLimit(dest)
                        result.value = r
                        loading.value = false
                        // Setup runs only after a successful save, and only when the night limit
                        // is not already known to be active (false or null). setupResult is first
                        // set to the save result so something shows while setupCharging runs.
                        // finally clears setupBusy even when the call throws.
                        if (r.isSuccess && nightChargeState.value != true) {
                            setupBusy.value = true; setupResult.value = r
                            try { setupResult.value = Shell.setupCharging() } catch (e: Throwable) { setupResult.value = Result.failure(e) } finally { setupBusy.value = false }
                        }
                    }
                }
            }
            result.value?.let { r ->
                Spacer(Modifier.height(8.dp))
                // The success text ignores the returned string. A failure shows its message in
                // red.
                Text(
                    r.fold(onSuccess = { "✓ 保存成功，watcher 约 30s 内应用" }, onFailure = { "✗ ${it.message}" }),
                    color = if (r.isSuccess) primary else Color(0xFFCF3B4A),
                    fontSize = 11.5.sp,
                )
            }
        }
    )
}

@Composable
private fun LearnCard(map: Map<String, LearnEntry>) {
    ToolCard(title = "各模式学习值", content = {
        if (map.isEmpty()) {
            Text("尚无学习数据，充电中达到稳态后更新", color = textSub, fontSize = 12.sp)
        } else {
            // Sorting by key gives a stable row order no matter how the map iterates.
            map.toList().sortedBy { it.first }.forEach { (mode, e) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(modeName(mode), fontWeight = FontWeight.SemiBold, fontSize = 13.5.sp, modifier = Modifier.weight(1f))
                    // The session count is left out entirely when unknown, rather than shown as
                    // zero.
                    if (e.sess != null) Text("${e.sess} 次 · ", color = textSub, fontSize = 11.sp)
                    // toInt drops any fraction rather than rounding. "tnum" keeps the digits the
                    // same width so values line up across rows.
                    Text(e.ma?.let { "${it.toInt()} mA" } ?: "--", color = primary, fontWeight = FontWeight.Bold,
                         fontSize = 13.5.sp, style = TextStyle(fontFeatureSettings = "tnum"))
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("SOC≤85% 时二分探测；稳态采样更新学习值，探测与已学习阶段见实时状态。", color = textSub, fontSize = 11.sp)
        }
    })
}

@Composable
private fun BypassCard(state: ModuleState<GameBypass>) {
    // Null or any non-GameBypass data falls through to the no-data text.
    ToolCard(title = "游戏旁路", content = { ModuleStatusLine(state); Spacer(Modifier.height(8.dp))
        when (val d = state.data) {
            is GameBypass -> Text("Sub-PD（oplus）可用: ${d.subUsable}", color = textSub, fontSize = 12.sp)
            else -> Text("暂无数据", color = textSub, fontSize = 12.sp)
        }
    })
}
