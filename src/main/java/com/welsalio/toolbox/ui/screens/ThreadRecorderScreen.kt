/*
 * Drives thread recording from one screen. A one-second polling loop copies
 * ThreadRecorder.snapshot() into progress, and the recording card switches between a live readout
 * with a stop button and a form that builds a ThreadRecorder.Config. Starting a recording launches
 * ThreadRecordService before ThreadRecorder.start, and the loop reloads the record list once it
 * sees running go from true to false. Record rows open an analysis through analyzeRecord or delete
 * a file through ThreadRecSource.delete; both paths set the status line, and deleting the record
 * that is currently analysed also clears analysis.
 */
package com.welsalio.toolbox.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.ThreadRecSource
import com.welsalio.toolbox.data.ThreadRecorder
import com.welsalio.toolbox.ui.components.AppPickerDialog
import com.welsalio.toolbox.ui.components.KVRow
import com.welsalio.toolbox.ui.components.PageHeader
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.overlay.ThreadRecordService
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.textPrimary
import com.welsalio.toolbox.ui.theme.textSub
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Text

/**
 * 线程录制页：选应用（或留空录前台应用）开始/停止录制，
 * 列出 /data/thread_recorder/records 下的记录，点一条看分析，可删除。
 * 录制本身在 ThreadRecorder 里跑，ThreadRecordService 在录制期间保活进程。
 */
@Composable
fun ThreadRecorderScreen(onBack: () -> Unit) {
    // While this screen is composed, the system back gesture goes to onBack.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // progress starts from a snapshot taken at first composition, so a recording that is already
    // running appears on the first frame and is then replaced by the loop every second.
    var progress by remember { mutableStateOf(ThreadRecorder.snapshot()) }
    var pkgText by remember { mutableStateOf("") }
    // pkgLabel holds the display name of an app picked in the dialog; any edit to the package
    // field clears it, so a picked label never stays next to a typed package.
    var pkgLabel by remember { mutableStateOf("") }
    var namesText by remember { mutableStateOf("") }
    var showPicker by remember { mutableStateOf(false) }
    // Result text of the last open or delete action; null hides the line at the bottom of the
    // column.
    var status by remember { mutableStateOf<String?>(null) }
    val records = remember { mutableStateOf<List<ThreadRecSource.Record>>(emptyList()) }
    // busy and analysis are handed to analyzeRecord as MutableState objects; the screen itself
    // only reads busy to show 分析中….
    val busy = remember { mutableStateOf(false) }
    val analysis = remember { mutableStateOf<ThreadRecSource.Analysis?>(null) }

    // 进页面先读一次记录，之后每秒刷新录制进度；一次录制结束（running 由真变假）时重读记录列表
    LaunchedEffect(Unit) {
        records.value = loadThreadRecords()
        while (true) {
            // wasRunning has to be read before progress is replaced, or the end of a recording
            // would go unnoticed: a previous snapshot with running true followed by a new one with
            // running false reloads the list once, while false followed by false reloads nothing.
            val wasRunning = progress.running
            progress = ThreadRecorder.snapshot()
            if (wasRunning && !progress.running) records.value = loadThreadRecords()
            // The loop never ends on its own; it stops when LaunchedEffect cancels it as the
            // screen leaves composition.
            delay(1000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        PageHeader(
            "线程录制",
            listOf(
                "按固定间隔采样目标应用各线程的 CPU 占用与所在核心，保存为 JSONL 记录。",
                "包名留空则录制当前前台应用；目标未运行时最多等待 90 秒。",
                "每次采样保留占用最高的线程，另可填写额外关注的线程名（逗号分隔）。",
                "录制期间保持一条通知，切到目标应用后录制继续进行。",
            )
        )

        ToolCard(title = "录制", subtitle = if (progress.running) "录制中" else "空闲") {
            if (progress.running) {
                // The title falls back from label to pkg to 前台应用, so a recording started with an
                // empty package field shows 前台应用.
                Text(
                    progress.label.ifBlank { progress.pkg.ifBlank { "前台应用" } },
                    color = textPrimary,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(6.dp))
                KVRow(key = "已录制", value = "${progress.elapsedSec} 秒 · ${progress.samples} 个样本")
                KVRow(key = "线程", value = "跟踪 ${progress.tracked} / 共 ${progress.threadsTotal}")
                // Locale.US keeps the decimal point as '.' whatever the device locale; for
                // example, 12.345 is shown as 12.3%.
                KVRow(key = "应用 CPU", value = String.format(Locale.US, "%.1f%%", progress.appCpu))
                Spacer(Modifier.height(10.dp))
                // Stopping only calls ThreadRecorder.stop(); the card switches back to the form
                // when the next poll sees running false, up to a second later.
                OutlinedButton(
                    onClick = { ThreadRecorder.stop() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Unlike the other button labels, this one takes the theme's danger color to
                    // set the stop action apart.
                    Text(text = "停止", color = danger)
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Typing here clears pkgLabel in the same callback, so the label line under
                    // the row disappears as soon as the package is edited by hand.
                    OutlinedTextField(
                        value = pkgText,
                        onValueChange = {
                            pkgText = it
                            pkgLabel = ""
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text(text = "包名（可直接填写）") },
                        singleLine = true
                    )
                    Spacer(Modifier.width(10.dp))
                    Button(onClick = { showPicker = true }) {
                        Text(text = "选择应用")
                    }
                }
                if (pkgLabel.isNotBlank()) {
                    Text(pkgLabel, color = textSub, fontSize = 11.sp)
                }
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = namesText,
                    onValueChange = { namesText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = "额外关注的线程名（逗号分隔）") },
                    singleLine = true
                )
                Spacer(Modifier.height(10.dp))
                Button(
                    onClick = {
                        val pkg = pkgText.trim()
                        val cfg = ThreadRecorder.Config(
                            pkg = pkg,
                            label = pkgLabel.ifBlank { pkg },
                            names = namesText.split(',').map { it.trim() }.filter { it.isNotEmpty() },
                        )
                        // 先起前台服务保活，录制结束时 ThreadRecorder 会把它停掉
                        ThreadRecordService.start(context)
                        ThreadRecorder.start(cfg, context)
                        progress = ThreadRecorder.snapshot()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = "开始录制")
                }
            }
            // 等待目标启动、保存结果、失败原因等提示
            progress.message?.let {
                Spacer(Modifier.height(8.dp))
                // Messages containing 失败 are drawn in the danger color, and all others in textSub,
                // as elsewhere on the page.
                Text(it, color = if (it.contains("失败")) danger else textSub, fontSize = 12.sp)
            }
        }

        ToolCard(title = "录制记录", subtitle = "${records.value.size} 条") {
            if (records.value.isEmpty()) {
                Text("暂无记录", color = textSub, fontSize = 12.sp)
            } else {
                records.value.forEach { r ->
                    RecordRow(
                        record = r,
                        onOpen = {
                            scope.launch {
                                // After analyzeRecord returns, a null analysis is treated as a
                                // failure to parse this record, and any earlier status text is
                                // cleared on success.
                                analyzeRecord(busy, r, analysis)
                                status = if (analysis.value == null) "分析失败：${r.name} 无法解析" else null
                            }
                        },
                        onDelete = {
                            scope.launch {
                                // Deletion runs on the IO dispatcher, and its Boolean result
                                // decides between the success and failure status texts.
                                val ok = withContext(Dispatchers.IO) { ThreadRecSource.delete(r.path) }
                                // 删掉的正是当前分析的记录时，一并收起分析
                                if (analysis.value?.record?.path == r.path) analysis.value = null
                                // The list is reloaded whether or not the deletion succeeded, so
                                // it always reflects what is on disk.
                                records.value = loadThreadRecords()
                                status = if (ok) "已删除 ${r.name}" else "删除失败"
                            }
                        }
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // A manual reload for records written outside this screen's own start and delete
            // paths.
            Button(
                onClick = { scope.launch { records.value = loadThreadRecords() } },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = "刷新列表")
            }
        }

        if (busy.value) {
            Text("分析中…", color = textSub, fontSize = 12.sp)
        }
        // The analysis card sits below the record list and is removed by setting analysis to null,
        // either through 收起分析 or by deleting the analysed record.
        analysis.value?.let { a ->
            AnalysisCard(a, onCollapse = { analysis.value = null })
        }
        status?.let { Text(it, color = if (it.contains("失败")) danger else textSub, fontSize = 12.sp) }
        Spacer(Modifier.height(24.dp))
    }

    // The picker is placed outside the scrolling column and fills the package field and its label
    // together, overwriting whatever was typed.
    if (showPicker) {
        AppPickerDialog(
            onDismiss = { showPicker = false },
            onPick = { p, l ->
                showPicker = false
                pkgText = p
                pkgLabel = l
            }
        )
    }
}

/** 记录行：应用名、文件名、时长/样本/大小；点行分析，点「删除」删文件。 */
@Composable
private fun RecordRow(record: ThreadRecSource.Record, onOpen: () -> Unit, onDelete: () -> Unit) {
    // The whole row opens the analysis, while the 删除 text has its own clickable modifier; as the
    // inner element, it receives taps on it before the row does.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // The title falls back from label to pkg to the file name, so a row is never blank.
            Text(
                record.label.ifBlank { record.pkg.ifBlank { record.name } },
                color = textPrimary,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The size is rounded up to whole KB: 1 byte shows 1 KB, 1024 bytes show 1 KB, 1025
            // bytes show 2 KB, and 0 bytes show 0 KB.
            Text(
                "${record.name} · ${record.durSec} 秒 · ${record.samples} 个样本 · ${(record.bytes + 1023) / 1024} KB",
                color = textSub,
                fontSize = 10.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(8.dp))
        Text("删除", color = danger, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onDelete))
    }
}

/** 一条记录的分析：应用总 CPU 平均/峰值，各线程平均/峰值占用与主要所在核心（按峰值降序）。 */
@Composable
private fun AnalysisCard(a: ThreadRecSource.Analysis, onCollapse: () -> Unit) {
    val rec = a.record
    ToolCard(title = "分析：${rec.label.ifBlank { rec.pkg }}", subtitle = rec.name) {
        KVRow(key = "平均 CPU", value = String.format(Locale.US, "%.1f%%", a.avgCpu))
        KVRow(key = "峰值 CPU", value = String.format(Locale.US, "%.1f%%（第 %d 秒）", a.peakCpu, a.peakAt))
        KVRow(key = "样本", value = "${rec.samples} 个 · 间隔 ${rec.intervalMs} ms · ${rec.durSec} 秒")
        // A record with an error still shows its CPU figures and thread list; the error line is
        // simply added among them.
        a.error?.let { Text(it, color = danger, fontSize = 12.sp) }
        Spacer(Modifier.height(8.dp))
        if (a.threads.isEmpty()) {
            Text("记录里没有线程样本", color = textSub, fontSize = 12.sp)
        } else {
            Text("线程（平均 / 峰值 / 主要核心 / 出现次数）", color = textSub, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
            // Each thread line is shown in the order given by the analysis; a mainCore below zero
            // prints — instead of a CPU number.
            a.threads.forEach { t ->
                Text(
                    String.format(
                        Locale.US, "%s  %.1f%% / %.1f%% / %s / %d",
                        t.name, t.avgPct, t.peakPct, if (t.mainCore >= 0) "CPU${t.mainCore}" else "—", t.present
                    ),
                    color = textSub,
                    fontSize = 11.5.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Button(onClick = onCollapse, modifier = Modifier.fillMaxWidth()) {
            Text(text = "收起分析")
        }
    }
}
