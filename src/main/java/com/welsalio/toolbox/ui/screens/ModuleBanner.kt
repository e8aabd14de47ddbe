/*
 * Renders a warning strip for a module state: ModuleBanner picks a title and theme color for
 * Missing or Error and passes them, with the state's reason, to Banner, which draws a tinted
 * rounded row plus a trailing gap; other states draw nothing.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.textSub
import com.welsalio.toolbox.ui.theme.warn

import top.yukonga.miuix.kmp.basic.Text

/** Shows a banner when the module is missing or could not be read; nothing otherwise. */
@Composable
fun ModuleBanner(state: ModuleState<*>, modifier: Modifier = Modifier) {
    // Only Missing and Error carry a reason to show; every other state falls to Unit.
    when (state) {
        is ModuleState.Missing -> Banner("模块未安装", state.reason, danger, modifier)
        is ModuleState.Error -> Banner("读取失败", state.reason, warn, modifier)
        else -> Unit
    }
}

@Composable
private fun Banner(title: String, reason: String, color: Color, modifier: Modifier = Modifier) {
    // The background uses the title color at 8% alpha, so the strip reads as tinted.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the reason the remaining width, so it wraps while the title keeps its
        // size.
        Text(reason, modifier = Modifier.weight(1f), color = textSub, fontSize = 11.sp)
    }
    // Placed outside the Row, so the gap below appears only when a banner is drawn.
    Spacer(Modifier.height(10.dp))
}
