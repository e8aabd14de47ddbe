/*
 * Shows a modal dialog with actions for one app package: view its details, force-stop it after a
 * confirmation step, or cancel. Two remembered flags drive the dialog. showConfirm swaps the main
 * menu for the confirmation step. busy blocks dismissal and repeat taps while AppKiller.forceStop
 * runs in a coroutine. When that call finishes, the dialog turns the returned result into a
 * message, passes it to onResult, and then calls onDismiss. The caller owns visibility; the dialog
 * only asks to be dismissed through onDismiss.
 */
package com.welsalio.toolbox.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.welsalio.toolbox.data.AppKiller
import com.welsalio.toolbox.ui.theme.cardBg
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.line
import com.welsalio.toolbox.ui.theme.primary
import com.welsalio.toolbox.ui.theme.textPrimary
import com.welsalio.toolbox.ui.theme.textSub
import kotlinx.coroutines.launch

/**
 * When canKill is false, the stop action is replaced by a greyed note, so the confirmation step
 * cannot be reached from the menu. A null icon falls back to a letter badge.
 */
@Composable
fun AppActionDialog(
    pkg: String,
    label: String,
    icon: ImageBitmap?,
    canKill: Boolean = true,
    onViewDetail: () -> Unit,
    onResult: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Only the stop row sets this and only the back row clears it. Like busy, it resets whenever
    // the dialog leaves composition and is shown again.
    var showConfirm by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // This scope is tied to the dialog's composition, so the stop coroutine belongs to the dialog
    // rather than to the caller.
    val scope = rememberCoroutineScope()

    // While busy, outside taps and the back gesture are ignored, so the dialog stays open until
    // forceStop returns and the result message has been delivered.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(cardBg)
                .padding(vertical = 16.dp),
        ) {
            // 标题行：图标 + 应用名 + 包名
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    if (icon != null) {
                        Image(bitmap = icon, contentDescription = null, modifier = Modifier.size(38.dp))
                    } else {
                        // The badge shows the label's first character, uppercased. An empty label
                        // gives an empty badge.
                        Text(
                            label.take(1).uppercase(),
                            color = primary,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                // The weight gives this column the width left over after the icon and spacer, so
                // long names and package names are cut off with an ellipsis.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        label,
                        color = textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        pkg,
                        color = textSub,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            Box(Modifier.fillMaxWidth().height(0.6.dp).background(line))
            Spacer(Modifier.height(6.dp))

            // Both branches share the header above, so switching steps only replaces the body
            // below the divider.
            if (!showConfirm) {
                // 主菜单：查看详情 / 强制停止 / 取消
                ActionRow("查看详情", textPrimary) { onViewDetail(); onDismiss() }
                if (canKill) {
                    ActionRow("强制停止", danger) { showConfirm = true }
                } else {
                    Text(
                        "系统进程不可强制停止",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 18.dp, vertical = 13.dp),
                        color = textSub.copy(alpha = 0.5f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                Spacer(Modifier.height(2.dp))
                Box(Modifier.fillMaxWidth().height(0.6.dp).background(line))
                Spacer(Modifier.height(2.dp))
                ActionRow("取消", textSub) { onDismiss() }
            } else {
                // 二次确认步骤
                Text(
                    "强制停止「$label」？",
                    modifier = Modifier.padding(horizontal = 18.dp),
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                // While busy, the explanation is replaced with a progress note.
                Text(
                    if (busy) "正在停止…" else "将结束它的全部进程，并取消其后台任务与闹钟。数据不会丢失，但该应用要重新打开才会恢复运行。",
                    modifier = Modifier.padding(horizontal = 18.dp),
                    color = textSub,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(4.dp))
                ActionRow(
                    text = if (busy) "请稍候…" else "确定停止",
                    color = if (busy) textSub else danger,
                ) {
                    // busy is set synchronously in the click handler, before the coroutine starts,
                    // so a second tap on this row is rejected.
                    if (busy) return@ActionRow
                    busy = true
                    scope.launch {
                        val r = AppKiller.forceStop(pkg)
                        // busy is cleared before the callbacks run, so the dismiss guard no longer
                        // blocks the dialog from closing.
                        busy = false
                        val ex = r.exceptionOrNull()
                        // A success result gives "已停止「label」". A failure uses the exception
                        // message, or "未知错误" when that message is null.
                        val msg = if (ex == null) "已停止「$label」" else "停止失败：${ex.message ?: "未知错误"}"
                        onResult(msg)
                        // Dismissal is requested after both success and failure, so the caller
                        // learns the outcome only through onResult.
                        onDismiss()
                    }
                }
                Spacer(Modifier.height(2.dp))
                Box(Modifier.fillMaxWidth().height(0.6.dp).background(line))
                Spacer(Modifier.height(2.dp))
                // The back row returns to the main menu without calling any caller callback.
                ActionRow("返回", textSub) { showConfirm = false }
            }
        }
    }
}

/**
 * Shared menu row: the click area spans the full width, and the padding is applied after
 * clickable, so the padded area also responds to taps.
 */
@Composable
private fun ActionRow(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 13.dp),
        color = color,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
    )
}
