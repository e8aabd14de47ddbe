/*
 * Displays and edits the sleep power-saving settings. SleepToolsScreen reads the settings through
 * SleepToolsSource in a coroutine and keeps the config, a loading flag and a status message in
 * remembered state. It hands the loaded config to SleepEditor, which edits a local draft through
 * TimeField and ChoiceRow. The draft leaves the editor only through onSave, which writes it with
 * SleepToolsController and then reads the config back. The loading flag controls both the
 * placeholder text and the save button.
 */
package com.welsalio.toolbox.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.model.SleepConfig
import com.welsalio.toolbox.data.source.SleepToolsController
import com.welsalio.toolbox.data.source.SleepToolsSource
import com.welsalio.toolbox.ui.components.PageHeader
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.textSub
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Text

// 睡眠省电
//
// 在设定的睡眠时段内，屏幕熄灭达到阈值后开启系统省电模式，非充电时尝试进入 Deep Doze。
//
// 配置由 sched_optimizer 睡眠守护进程热加载, 约 5 秒后生效。
//
// 注意: 调速器在「SOC 调度」页统一管理, 此处只管睡眠时段的省电行为。
@Composable
fun SleepToolsScreen(onBack: () -> Unit) {
    val config = remember { mutableStateOf<SleepConfig?>(null) }
    val loading = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Each call starts its own coroutine in the screen scope. It sets loading, then replaces both
    // the config and the message with what read() returned, so a successful read with no error
    // clears any earlier message.
    fun reload() {
        scope.launch {
            loading.value = true
            val s = SleepToolsSource.read()
            config.value = s.config
            message.value = s.error
            loading.value = false
        }
    }

    // The Unit key runs the first load once, when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PageHeader(
            title = "睡眠省电",
            help = listOf(
                "在设定的睡眠时段内，屏幕熄灭达到指定时间后，自动开启系统省电模式并尝试进入 Deep Doze。",
                "触发条件：当前时间处于睡眠时段，且屏幕持续熄灭达到设定时长。",
                "触发后：开启系统省电模式；非充电时尝试进入 Deep Doze。",
                "调速器由「SOC 调度」页统一管理，这里只管睡眠时段的省电行为。",
            ),
        )

        // The placeholder shows only before any config exists. During a save the editor stays on
        // screen, and only its button reflects loading. If a read finishes with a null config,
        // neither branch draws anything and only the message remains.
        if (loading.value && config.value == null) {
            Text("正在读取配置…", color = textSub, fontSize = 13.sp)
        } else config.value?.let { cur ->
            // 配置读出后渲染编辑表单
            SleepEditor(initial = cur, loading = loading.value, onSave = { next ->
                scope.launch {
                    loading.value = true
                    // The button is disabled while loading is true, so a second save cannot start
                    // before this one clears the flag.
                    val r = SleepToolsController.save(next)
                    // The success value is shown as the message as it is. A failure becomes text
                    // containing 失败, which the check at 106 colours as danger.
                    message.value = r.fold({ it }, { "保存失败：${it.message}" })
                    // The saved config is read back so the editor shows what the source now holds.
                    // If that read yields no config, the draft just sent is kept instead.
                    config.value = SleepToolsSource.read().config ?: next
                    loading.value = false
                }
            })
            Text(
                "配置由 sched_optimizer 睡眠守护进程热加载，约 5 秒后生效。",
                color = textSub, fontSize = 11.sp,
            )
        }

        // The colour depends only on whether the text contains 失败, so an error from read() without
        // that word is shown in the normal colour.
        message.value?.let { msg ->
            Text(
                msg,
                color = if (msg.contains("失败")) danger else textSub,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun SleepEditor(
    initial: SleepConfig,
    loading: Boolean,
    onSave: (SleepConfig) -> Unit,
) {
    // Keying on initial resets the draft whenever a new config object arrives, for example after
    // the read-back at 96.
    var draft by remember(initial) { mutableStateOf(initial) }

    ToolCard(title = "睡眠调频") {
        // 启用总开关
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = draft.enabled,
                onCheckedChange = { draft = draft.copy(enabled = it) },
            )
            Text("启用睡眠省电", fontSize = 14.sp)
        }

        TimeField("开始时间", draft.start) { draft = draft.copy(start = it) }
        TimeField("结束时间", draft.end) { draft = draft.copy(end = it) }

        ChoiceRow(
            "息屏等待",
            "${draft.screenOffMinutes} 分钟",
            options = listOf(5, 10, 15, 30).map { "$it 分钟" },
            onSelect = {
                draft = draft.copy(screenOffMinutes = it.removeSuffix(" 分钟").toInt())
            },
        )

        Spacer(Modifier.height(8.dp))
        Text(
            "触发条件：当前时间处于睡眠时段，且屏幕持续熄灭达到设定时间。",
            color = textSub, fontSize = 11.5.sp,
        )
        Text(
            "触发后：开启系统省电模式；非充电时尝试进入 Deep Doze。" +
                "调速器在「SOC 调度」页统一管理。",
            color = textSub, fontSize = 11.5.sp,
        )

        Spacer(Modifier.height(12.dp))
        Button(
            onClick = { onSave(draft) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
        ) { Text(if (loading) "保存中…" else "保存配置") }
    }
}

@Composable
private fun TimeField(label: String, value: String, onChange: (String) -> Unit) {
    // Text is passed to onChange exactly as typed. HH:mm is only a placeholder, and nothing here
    // checks the format.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        placeholder = { Text("HH:mm") },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
    )
}

@Composable
private fun ChoiceRow(label: String, selected: String, options: List<String>, onSelect: (String) -> Unit) {
    // Open or closed state belongs to each row on its own.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = textSub, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Box {
            OutlinedButton(onClick = { expanded = true }) { Text(selected) }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { opt ->
                    DropdownMenuItem(
                        text = { Text(opt) },
                        onClick = { expanded = false; onSelect(opt) },
                    )
                }
            }
        }
    }
}
