/*
 * Draws a page title row with an optional round "?" button and the help dialog it opens. Tapping
 * the button sets a remembered flag, which makes PageHeader compose HelpDialog on the next
 * recomposition. The dialog's dismiss callback clears the flag again. The dialog lists each entry
 * as a bullet inside a scrolling column with a capped height.
 */
package com.welsalio.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.welsalio.toolbox.ui.theme.primary
import com.welsalio.toolbox.ui.theme.textPrimary
import com.welsalio.toolbox.ui.theme.textSub

/**
 * 页面头：居左大标题 + 右侧「?」说明按钮，点「?」弹出说明弹窗。
 *
 * @param title 页面标题
 * @param help  说明条目；为 null/empty 时不显示「?」按钮（也可写作 subtitle）
 * @param helpTitle 弹窗标题，默认「说明」
 */
@Composable
fun PageHeader(
    title: String,
    help: List<String>? = null,
    helpTitle: String = "说明",
    subtitle: List<String>? = null,
) {
    // help wins whenever it is non-null, even if it is empty. For example, help = emptyList() with
    // a non-empty subtitle still yields an empty list, so no button appears.
    val items = help ?: subtitle
    // The flag starts false, so the dialog is closed on first show. remember keeps its value
    // across recompositions, but only while this header stays in composition.
    val helpVisible = remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width left over. This keeps the 28dp button pinned to
        // the right edge even for long titles.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        // An empty list is treated like null here, so no button appears and the dialog can never
        // open.
        if (items != null && items.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0x14000000))
                    .clickable { helpVisible.value = true },
                contentAlignment = Alignment.Center,
            ) {
                Text("?", color = textSub, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // The null check also lets items be used as a non-null list. helpVisible only becomes true
    // through the button, which is shown only for a non-empty list.
    if (helpVisible.value && items != null) {
        // Resetting the flag in onDismiss drops HelpDialog from composition on the next
        // recomposition, which closes it.
        HelpDialog(
            title = helpTitle,
            lines = items,
            onDismiss = { helpVisible.value = false },
        )
    }
}

/** 说明弹窗：点「知道了」或点遮罩空处都可收起。 */
@Composable
fun HelpDialog(
    title: String,
    lines: List<String>,
    onDismiss: () -> Unit,
) {
    // Dialog calls onDismissRequest on a back press or a tap outside, so those paths share the
    // button's callback.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xF2FFFFFF))
                .padding(18.dp),
        ) {
            Text(title, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            // Only this inner column scrolls, capped at 420dp, so the title and the confirm text
            // stay visible however many lines there are.
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Entries are shown in list order, one row each; duplicates appear twice.
                lines.forEach { line ->
                    Row(verticalAlignment = Alignment.Top) {
                        // Top alignment keeps the bullet beside the first line when a long entry
                        // wraps.
                        Text("· ", color = textSub, fontSize = 12.sp)
                        Text(line, color = textSub, fontSize = 12.sp, lineHeight = 18.sp)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // align(Alignment.End) places the confirm text at the right edge of the column.
            Text(
                text = "知道了",
                color = primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.End)
                    .clickable { onDismiss() },
            )
        }
    }
}
