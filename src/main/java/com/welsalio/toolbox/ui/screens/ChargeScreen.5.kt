package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.model.GameBypass
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.ui.components.BadgeTone
import com.welsalio.toolbox.ui.components.Badge
import com.welsalio.toolbox.ui.components.KVRow
import com.welsalio.toolbox.ui.theme.GradEnd
import com.welsalio.toolbox.ui.theme.GradStart
import com.welsalio.toolbox.ui.theme.TextSub
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Text

@Composable
private fun ColumnScope.bypassCardContent(state: ModuleState<GameBypass>) {
    when (state) {
        is ModuleState.Loading -> Text("加载中…", fontSize = 12.sp, color = TextSub)
        is ModuleState.Missing -> Text("game_bypass.sh 未运行（脚本未启动）", fontSize = 12.sp, color = TextSub)
        is ModuleState.Error -> Text(state.reason, fontSize = 12.sp, color = TextSub)
        is ModuleState.Ready -> {
            val d = state.data
            // One shared lock covers limit writes, removals and additions, so only one of them
            // runs at a time.
            var locked by remember { mutableStateOf(false) }
            var status by remember { mutableStateOf<String?>(null) }
            var showAddDialog by remember { mutableStateOf(false) }
            // Seeded from limitMa only on first composition, so a later limitMa change while Ready
            // does not overwrite the field.
            var limitText by remember { mutableStateOf(d.limitMa?.toString() ?: "") }
            val scope = rememberCoroutineScope()

            // 状态行
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("状态", fontSize = 13.sp, color = TextSub)
                Badge(
                    if (d.active == true) "旁路中" else "待机",
                    if (d.active == true) BadgeTone.Green else BadgeTone.Gray,
                )
            }
            // 当前游戏行
            d.gamePkg?.let {
                Spacer(Modifier.height(4.dp))
                KVRow("当前游戏", d.gamePkg ?: "--")
            }

            Spacer(Modifier.height(10.dp))
            Text("旁路限流", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = limitText,
                    onValueChange = { limitText = it.filter { c -> c.isDigit() } },
                    modifier = Modifier.weight(1f),
                    label = { Text("限流") },
                    suffix = { Text("mA") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Spacer(Modifier.width(8.dp))
                TextButton(
                    onClick = {
                        if (locked) return@TextButton
                        scope.run {
                            // Set before launch, so a second tap in the same frame hits the early
                            // return instead of starting a parallel write.
                            locked = true
                            launch {
                                // Digits-only input makes toIntOrNull fail just on an empty field
                                // or a value past Int range, such as "99999999999"; both send 0.
                                val ok = writeChargeLimit(limitText.toIntOrNull() ?: 0)
                                status = if (ok) "限流已更新（约 10s 生效）" else "写入失败"
                                // Cleared only after the status is set, which keeps the buttons
                                // disabled until the result is shown.
                                locked = false
                            }
                        }
                    },
                    enabled = !locked,
                ) { Text("写入") }
            }
            // 限流补充说明
            Text(
                "前台游戏触发旁路充电时的限流值，写后约 10s 生效",
                fontSize = 11.sp, color = TextSub,
            )

            Spacer(Modifier.height(12.dp))
            Text("旁路游戏", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            if (d.packages.isEmpty()) {
                Text("暂无游戏，前台运行下述包名时触发旁路充电", fontSize = 12.sp, color = TextSub)
            } else {
                d.packages.forEach { pkg ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(pkg, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace,
                            modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                        TextButton(
                            onClick = {
                                if (locked) return@TextButton
                                scope.run {
                                    locked = true
                                    launch {
                                        // pkg is captured per row, so each button removes its own
                                        // package even if the list recomposes mid-call.
                                        val ok = removeBypassGame(pkg)
                                        status = if (ok) "已移除 $pkg" else "操作失败"
                                        locked = false
                                    }
                                }
                            },
                            enabled = !locked,
                        ) { Text("移除", color = GradEnd) }
                    }
                }
            }
            // Disabled while locked so a new add cannot start during another operation.
            TextButton(
                onClick = { showAddDialog = true },
                enabled = !locked,
            ) { Text("＋ 添加游戏", color = GradStart) }

            // Shows only the latest result; each finished operation replaces the previous message.
            SaveStatus(status)

            // 添加游戏对话框
            if (showAddDialog) {
                BypassAddDialog(
                    onDismiss = { showAddDialog = false },
                    onConfirm = { pkg ->
                        showAddDialog = false
                        if (locked) return@BypassAddDialog
                        scope.run {
                            locked = true
                            launch {
                                val ok = addBypassGame(pkg)
                                status = if (ok) "已添加 $pkg" else "操作失败"
                                locked = false
                            }
                        }
                    },
                )
            }
        }
    }
}
