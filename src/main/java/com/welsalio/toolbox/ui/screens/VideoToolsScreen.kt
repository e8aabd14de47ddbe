/*
 * Shows and edits the list of video players whose CPU frequencies should be capped, and sends the
 * edited list to VideoToolsController.save. VideoToolsScreen loads the list through
 * VideoToolsSource and passes it to VideoEditor. VideoEditor edits a local copy through one
 * add-or-update form and hands the whole copy back through onSave only when the save button is
 * pressed. The form fields live in separate MutableState holders so that ClearEditorAction can
 * reset them all together. Device frequency steps come from the caller or from
 * VideoToolsController, and they fill the dropdowns that pick a per-cluster cap.
 */
package com.welsalio.toolbox.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.model.DeviceFreqs
import com.welsalio.toolbox.data.model.VideoPlayerConfig
import com.welsalio.toolbox.data.source.VideoToolsController
import com.welsalio.toolbox.data.source.VideoToolsSource
import com.welsalio.toolbox.ui.components.AppPickerDialog
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.textPrimary
import com.welsalio.toolbox.ui.theme.textSub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Text

/**
 * Screen state: players stays null until the first read finishes, currentFreqs starts from the
 * deviceFreqs argument, and message holds the latest load or save result shown at the bottom.
 */
@Composable
fun VideoToolsScreen(onBack: () -> Unit, deviceFreqs: DeviceFreqs?) {
    var players by remember { mutableStateOf<List<VideoPlayerConfig>?>(null) }
    var currentFreqs by remember { mutableStateOf(deviceFreqs) }
    var loading by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    /** 进入页面时重载配置；缺少设备频率时主动读取一次。 */
    LaunchedEffect(Unit) {
        // reload only launches its own coroutine and returns at once, so the frequency read below
        // runs alongside the config read and does not wait for it.
        reload(scope, setLoading = { loading = it }, setPlayers = { players = it }, setMsg = { message = it })
        if (currentFreqs == null) currentFreqs = VideoToolsController.readDeviceFreqs()
    }
    // A non-null deviceFreqs passed in later replaces whatever was read locally; a null argument
    // leaves the current value untouched.
    LaunchedEffect(deviceFreqs) { if (deviceFreqs != null) currentFreqs = deviceFreqs }

    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // 标题
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("视频播放", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = textPrimary)
        }
        Text("此处仅管理需要限频的视频播放器列表，不负责播放视频。", fontSize = 13.sp, color = textSub)

        // The placeholder shows only before the first result arrives. Later loads keep the editor
        // visible and only disable its buttons through the loading flag.
        if (loading && players == null) {
            Text("正在读取配置…", fontSize = 13.sp, color = textSub)
        } else {
            val list = players.orEmpty()
            VideoEditor(
                list = list,
                loading = loading,
                freqs = currentFreqs,
                onSave = { edited ->
                    scope.launch {
                        // loading stays true until the save returns, which disables both the
                        // add/update and save buttons in VideoEditor.
                        loading = true
                        message = VideoToolsController.save(edited).fold(
                            onSuccess = { "保存成功，约 5 秒内生效" },
                            onFailure = { "保存失败：${it.message}" },
                        )
                        // players is set to the edited list whatever the save outcome. Because the
                        // new list equals VideoEditor's local copy, its remember(list) key does
                        // not reset the editor.
                        players = edited
                        loading = false
                    }
                },
            )
            Text("配置由 video-guard.sh 热加载，约 5 秒内生效。刷新率字段目前仅保存，不由守护进程强制修改。",
                fontSize = 11.sp, color = textSub)
        }

        // 状态消息
        message?.let {
            // Any message containing the failure word (失败) is drawn in the danger colour; all
            // others use the subdued text colour.
            Text(it, fontSize = 12.sp, color = if (it.contains("失败")) danger else textSub)
        }
    }
}

/**
 * Reads the stored config once: players receives the source's list, and the message is replaced by
 * the source's error, so a read without an error clears the old message.
 */
private fun reload(
    scope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    setPlayers: (List<VideoPlayerConfig>?) -> Unit,
    setMsg: (String?) -> Unit,
) {
    scope.launch {
        setLoading(true)
        val s = VideoToolsSource.read()
        setPlayers(s.players)
        setMsg(s.error)
        setLoading(false)
    }
}

/** 视频播放器编辑区：列表 + 新增/编辑表单 + 保存。 */
@Composable
private fun VideoEditor(
    list: List<VideoPlayerConfig>,
    loading: Boolean,
    freqs: DeviceFreqs?,
    onSave: (List<VideoPlayerConfig>) -> Unit,
) {
    // Local working copy of the list. It is re-created whenever the caller passes a list that is
    // not equal to the previous one, which discards unsaved local edits.
    var videos by remember(list) { mutableStateOf(list) }

    // Each field keeps its MutableState holder as well as a delegated var, because
    // ClearEditorAction needs the holders themselves to reset them outside this composable.
    val editIndexState = remember { mutableStateOf<Int?>(null) }
    var editIndex by editIndexState
    val pkgState = remember { mutableStateOf("") }
    var pkg by pkgState
    val labelState = remember { mutableStateOf("") }
    var label by labelState
    val smallKhzState = remember { mutableStateOf(0L) }
    var smallKhz by smallKhzState
    val bigKhzState = remember { mutableStateOf(0L) }
    var bigKhz by bigKhzState
    val refreshState = remember { mutableStateOf("") }
    var refresh by refreshState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var pickerOpen by remember { mutableStateOf(false) }

    // Copies row i into the form and switches it to update mode. The refresh rate is turned into
    // text because the field edits a String.
    fun loadEditor(i: Int) {
        val v = videos[i]
        editIndex = i; pkg = v.packageName; label = v.displayName
        smallKhz = v.smallMaxKhz; bigKhz = v.bigMaxKhz
        refresh = v.refreshRate.toString(); error = null
    }
    // A new instance is built on each recomposition, but it always wraps the same remembered
    // holders, so calling it resets the current form state.
    val clear = ClearEditorAction(editIndexState, pkgState, labelState, smallKhzState, bigKhzState, refreshState, errorState)

    ToolCard(title = "视频播放器策略") {
        // Deleting row i shifts the index being edited: with editIndex 3, deleting row 1 makes it
        // 2, deleting row 3 clears the form, and deleting row 5 leaves it at 3.
        videos.forEachIndexed { i, v ->
            PlayerRow(
                config = v,
                onEdit = { loadEditor(i) },
                onDelete = {
                    videos = videos.filterIndexed { j, _ -> j != i }
                    val current = editIndex
                    // 删除位于编辑项之前的条目时，编辑下标随之前移
                    if (current == i) clear() else if (current != null && current > i) editIndex = current - 1
                },
            )
        }

        Spacer(Modifier.height(8.dp))
        Text(
            text = if (editIndex == null) "添加播放器" else "编辑播放器",
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
        OutlinedTextField(
            value = label, onValueChange = { label = it }, singleLine = true,
            label = textPlayerName, modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        )
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The package field is read-only, so pkg is set only by the app picker below or by
            // loadEditor.
            OutlinedTextField(
                value = pkg, onValueChange = {}, readOnly = true,
                label = textPackageName, singleLine = true, modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.padding(horizontal = 4.dp))
            OutlinedButton(onClick = { pickerOpen = true }, content = textSelect)
        }

        // Without frequency steps the dropdowns are replaced by a notice, and the add/update
        // button is disabled further down, so no player can be added or updated.
        if (freqs != null) {
            FreqSelect("小核最高频率", smallKhz, freqs.small) { smallKhz = it }
            FreqSelect("大核最高频率", bigKhz, freqs.big) { bigKhz = it }
        } else {
            Text("无法读取设备频率档位", fontSize = 12.sp, color = textSub,
                modifier = Modifier.padding(vertical = 6.dp))
        }
        // Free text; on add it is parsed with toIntOrNull, and empty or non-numeric input becomes
        // -1 before validation.
        VideoField("刷新率（Hz，仅保存）", refresh) { refresh = it }

        error?.let { Text(it, fontSize = 12.sp, color = danger) }
        // 添加 / 取消编辑
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Adding or updating needs both an idle state and known frequency steps, while saving
            // below only needs an idle state.
            val enabled = !loading && freqs != null
            // Builds the entry from trimmed text and lets VideoToolsController.validate decide.
            // Its failure message is shown, and the list changes only when validation passes. In
            // update mode the entry at editIndex is replaced; otherwise it is appended.
            OutlinedButton(onClick = {
                val p = VideoPlayerConfig(
                    packageName = pkg.trim(), displayName = label.trim(),
                    smallMaxKhz = smallKhz, bigMaxKhz = bigKhz,
                    refreshRate = refresh.toIntOrNull() ?: -1,
                )
                error = VideoToolsController.validate(p).exceptionOrNull()?.message
                if (error == null) {
                    videos = if (editIndex == null) videos + p
                    else videos.toMutableList().apply { set(editIndex!!, p) }
                    clear()
                }
            }, modifier = Modifier.weight(1f), enabled = enabled) {
                Text(if (editIndex == null) "添加" else "更新")
            }
            // Cancel appears only in update mode and resets the form to empty add mode.
            if (editIndex != null) OutlinedButton(onClick = clear, content = textCancel)
        }

        Spacer(Modifier.height(8.dp))
        // Sends the whole local list, including deletions and edits that have not been saved yet.
        Button(
            onClick = { onSave(videos) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
        ) { Text(if (loading) "保存中…" else "保存视频配置") }

        if (pickerOpen) {
            // The picker always sets the package. The app's label fills the name only when that
            // field is blank, so a name typed first is kept.
            AppPickerDialog(
                onDismiss = { pickerOpen = false },
                onPicked = { p, appLabel ->
                    pkg = p
                    if (label.isBlank()) label = appLabel
                    pickerOpen = false
                },
            )
        }
    }
}

/**
 * One summary line per player. Frequencies go through fmtFreq, so a cap of 0 reads as unlimited,
 * and the refresh rate is shown as stored, including -1.
 */
@Composable
private fun PlayerRow(config: VideoPlayerConfig, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(config.displayName, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                "${config.packageName} · 小 ${fmtFreq(config.smallMaxKhz)} / 大 ${fmtFreq(config.bigMaxKhz)} · ${config.refreshRate} Hz",
                fontSize = 11.sp, color = textSub,
            )
        }
        OutlinedButton(onClick = onEdit, content = textEdit)
        Spacer(Modifier.padding(horizontal = 2.dp))
        OutlinedButton(onClick = onDelete, content = textDelete)
    }
}

@Composable
private fun VideoField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value, onValueChange = onChange, singleLine = true,
        label = { Text(label) }, modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
    )
}

/**
 * Read-only field that opens a dropdown. The first item selects 0 (unlimited), and the device
 * steps follow with duplicates removed and in ascending order. The expanded flag belongs to each
 * instance, so the two selectors open independently.
 */
@Composable
private fun FreqSelect(
    title: String,
    selectedKhz: Long,
    freqs: List<Long>,
    onSelect: (Long) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), contentAlignment = Alignment.TopStart) {
        OutlinedTextField(
            value = fmtFreq(selectedKhz),
            onValueChange = {},
            readOnly = true,
            label = { Text(title) },
            singleLine = true,
            trailingIcon = textArrow,
            modifier = Modifier.fillMaxWidth().clickableNoRipple { expanded = true },
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(text = textUnlimited, onClick = { onSelect(0L); expanded = false })
            freqs.distinct().sorted().forEach { khz ->
                DropdownMenuItem(
                    text = { Text(fmtFreq(khz), fontSize = 13.sp) },
                    onClick = { onSelect(khz); expanded = false },
                )
            }
        }
    }
}

/**
 * Zero or negative means no cap. Values of 1000 kHz and above are shown in MHz to two decimals, so
 * 1804800 becomes "1804.80 MHz". Smaller values stay in kHz, so 500 becomes "500 kHz".
 */
private fun fmtFreq(khz: Long): String = when {
    khz <= 0L -> "不限"
    khz >= 1000L -> "%.2f MHz".format(khz / 1000.0)
    else -> "$khz kHz"
}

/** 去除水波纹，使整个区域可点击。 */
@Composable
private fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier {
    // The interaction source is remembered so the same instance survives recomposition; indication
    // = null draws no ripple for presses on it.
    val src = remember { MutableInteractionSource() }
    return this.then(this.clickable(
        interactionSource = src,
        indication = null,
        onClick = onClick,
    ))
}

/**
 * A function object over the form's state holders, so it can be passed directly as an onClick
 * handler or called as clear().
 */
private class ClearEditorAction(
    private val editingIndex: MutableState<Int?>,
    private val packageName: MutableState<String>,
    private val displayName: MutableState<String>,
    private val smallKhz: MutableState<Long>,
    private val bigKhz: MutableState<Long>,
    private val refresh: MutableState<String>,
    private val inputError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        clearVideoEditor(
            editingIndex,
            packageName,
            displayName,
            smallKhz,
            bigKhz,
            refresh,
            inputError
        )
    }
}

/**
 * Restores the same defaults the editor starts with: add mode, empty text, both caps 0 (shown as
 * unlimited) and no error.
 */
private fun clearVideoEditor(
    editingIndex: MutableState<Int?>,
    packageName: MutableState<String>,
    displayName: MutableState<String>,
    smallKhz: MutableState<Long>,
    bigKhz: MutableState<Long>,
    refresh: MutableState<String>,
    inputError: MutableState<String?>,
) {
    editingIndex.value = null; packageName.value = ""; displayName.value = ""
    smallKhz.value = 0L; bigKhz.value = 0L; refresh.value = ""; inputError.value = null
}

private suspend fun saveVideoPlayers(
    edited: List<VideoPlayerConfig>,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    players: MutableState<List<VideoPlayerConfig>>
) {
    loading.value = true
    val result = VideoToolsController.save(edited)
    val error = result.exceptionOrNull()
    message.value = if (error == null) result.getOrNull() else "保存失败：${error.message}"
    players.value = VideoToolsSource.read().players
    loading.value = false
}

// Shared composable text labels used by the video tools screen
/**
 * Held as top-level properties, so each label is one lambda instance shared by every caller
 * instead of a new lambda at each call site.
 */
private val textPlayerName: @Composable () -> Unit = { Text("播放器名称") }

private val textPackageName: @Composable () -> Unit = { Text("包名") }

/**
 * Labels typed with a RowScope receiver match the content slot of Material buttons, so they can be
 * passed as content directly.
 */
private val textSelect: @Composable RowScope.() -> Unit = { Text("选择") }

private val textCancel: @Composable RowScope.() -> Unit = { Text("取消") }

/**
 * Drawn as the trailing icon of the frequency field, with end padding to keep the arrow off the
 * border.
 */
private val textArrow: @Composable () -> Unit = { Text("▼", fontSize = 11.sp, color = textSub, modifier = Modifier.padding(end = 8.dp)) }

private val textUnlimited: @Composable () -> Unit = { Text("不限", fontSize = 13.sp) }

private val textEdit: @Composable RowScope.() -> Unit = { Text("编辑") }

private val textDelete: @Composable RowScope.() -> Unit = { Text("删除") }
