package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.data.model.NightChargeConfig
import com.welsalio.toolbox.ui.theme.Danger
import com.welsalio.toolbox.ui.theme.TextSub
import java.io.File
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text

// Night charge-limit card: enable switch, the night window fields and the extra
// time field with its save button.
@Composable
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
private fun NightChargeCard(
    root: File?,
    owner: LifecycleOwner,
    writeAllowed: Boolean,
    resetToken: Int,
) {
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<ModuleState<NightChargeConfig>>(ModuleState.Loading) }
    // Start and end of the night window, "HH:MM" each
    val startTime = remember { mutableStateOf("") }
    val endTime = remember { mutableStateOf("") }
    // Extra time value kept in the night config
    val thirdClock = remember { mutableStateOf("") }
    val nightEnabled = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val saveStatus = remember { mutableStateOf<Result<String>?>(null) }
    val reloadKey = remember { mutableStateOf(0) }
    // The file handle exists only while root is non-null; with no root the read effect takes the
    // "Root 未授权" branch.
    val file = root?.let { HideZygoteFile.chargeNight() }

    // Read: initially, whenever root becomes available and on resume (but not while a save is in flight).
    LaunchedEffect(file, reloadKey.value) {
        // An unsupported file goes straight to Missing with its reason, without passing through
        // Loading or attempting a read.
        val reason = file?.unsupportedReason()
        if (reason != null) {
            state.value = ModuleState.Missing(reason)
            return@LaunchedEffect
        }
        state.value = ModuleState.Loading
        // With a null file this yields a null result rather than throwing, so the null-file case
        // is settled in the branch below.
        runCatching { file?.read() }
            .onSuccess { decoded ->
                state.value = when {
                    file == null -> ModuleState.Missing("Root 未授权")
                    decoded != null -> {
                        nightEnabled.value = decoded.enabled
                        // Stored times may carry more than "HH:MM", for example "22:00:00" is
                        // shown as "22:00".
                        startTime.value = decoded.start.take(5)
                        endTime.value = decoded.end.take(5)
                        thirdClock.value = decoded.thirdTime
                        ModuleState.Ready(decoded)
                    }
                    else -> ModuleState.Error("夜间配置不可解析")
                }
            }
            .onFailure { state.value = ModuleState.Error(it.message ?: "读取失败") }
    }

    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME && !saving.value) {
                reloadKey.value++
            }
        }
        owner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps a replaced owner from triggering reloads for this
        // card.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    // Loading, Error and Missing all mark the tag as Unknown.
    val unreadable = state.value !is ModuleState.Ready

    ToolCard(
        tag = "NIGHT · 可写",
        tagKind = if (unreadable) TagKind.Unknown else TagKind.Ok,
        title = "睡前优化",
        desc = "睡前模式启动后置等时间触发 · 影响任务竞速 · 周期14400分钟",
    ) {
        when (val current = state.value) {
            is ModuleState.Ready -> {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 启用夜间限流
                    Text(
                        "启用夜间限流",
                        modifier = Modifier.weight(1f),
                        fontSize = 14.sp,
                    )
                    Switch(
                        checked = nightEnabled.value,
                        onCheckedChange = { on ->
                            nightEnabled.value = on
                            saveStatus.value = null
                        },
                        enabled = !saving.value,
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // 睡前开始时间
                    OutlinedTextField(
                        value = startTime.value,
                        onValueChange = { input ->
                            startTime.value = input.take(5)
                            saveStatus.value = null
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !saving.value,
                        label = { Text("开始时间") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    )
                    // 睡前结束时间
                    OutlinedTextField(
                        value = endTime.value,
                        onValueChange = { input ->
                            endTime.value = input.take(5)
                            saveStatus.value = null
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !saving.value,
                        label = { Text("结束时间") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 睡前延迟时间
                    OutlinedTextField(
                        value = thirdClock.value,
                        onValueChange = { input ->
                            thirdClock.value = input.filter { it.isDigit() }.take(5)
                            saveStatus.value = null
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !saving.value,
                        label = { Text("睡前延迟时间") },
                        suffix = { Text("分钟") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    TextButton(
                        enabled = !saving.value,
                        onClick = {
                            scope.launch {
                                // Normalize the window times to "HH:MM" on save.
                                val updated = state.value.requireReady().copy(
                                    enabled = nightEnabled.value,
                                    start = padHm(startTime.value),
                                    end = padHm(endTime.value),
                                    thirdTime = thirdClock.value,
                                )
                                // Set after the new config is built; while true, the inputs and
                                // the button are disabled and resume reloads are skipped.
                                saving.value = true
                                // The write goes through a fresh chargeNight() handle; any
                                // exception becomes a failed Result instead of escaping the
                                // coroutine.
                                saveStatus.value = runCatching { HideZygoteFile.chargeNight().write(updated) }
                                    .map { "已保存" }
                                // On failure the fields keep what the user typed, and state keeps
                                // the last config read from disk.
                                if (saveStatus.value?.isSuccess == true) {
                                    state.value = ModuleState.Ready(updated)
                                    // Shows the padded form, so "7:5" typed in reads "07:05" after
                                    // saving.
                                    startTime.value = updated.start.take(5)
                                    endTime.value = updated.end.take(5)
                                }
                                // Always reached, because the write failure is captured by
                                // runCatching.
                                saving.value = false
                            }
                        },
                    ) { Text("确定时间") }
                }
                SaveStatus(saveStatus.value)
            }
            is ModuleState.Error -> {
                Text(current.reason, fontSize = 12.sp, color = Danger)
                // Loading is shown at once; the key bump reruns the read effect.
                TextButton(onClick = {
                    state.value = ModuleState.Loading
                    reloadKey.value++
                }) { Text("重试") }
            }
            is ModuleState.Missing -> {
                Text(current.reason, fontSize = 12.sp, color = TextSub)
            }
            ModuleState.Loading -> {
                Text("读取夜间配置中…", fontSize = 12.sp, color = TextSub)
            }
        }
    }
}

/**
 * Any state other than Ready yields a default NightChargeConfig.
 */
private fun ModuleState<NightChargeConfig>.requireReady(): NightChargeConfig =
    (this as? ModuleState.Ready)?.value ?: NightChargeConfig()

/** "0:30" -> "00:30"; anything else is returned unchanged. */
private fun padHm(input: String): String {
    val parts = input.split(':')
    // Exactly one colon with digits on both sides is required: "22:00:00", "7:" and "" come back
    // unchanged. No range check, so "99:99" stays "99:99".
    if (parts.size != 2 || parts.any { it.isEmpty() || it.any { c -> !c.isDigit() } }) return input
    // %02d only pads, never trims; "123:5" becomes "123:05".
    return "%02d:%02d".format(parts[0].toInt(), parts[1].toInt())
}
