/*
 * Provides three stateless Compose controls that share the theme colors: a row of equal-width
 * selectable pills, a display-only labelled progress bar and a full-width primary button. None of
 * them holds state. The pill row and the button only report taps through the callbacks they are
 * given. The caller must pass the new selection back as current for the highlight to move. Sizes,
 * shapes and colors are fixed inside the functions, so only the modifier of ModePills and
 * ReadOnlyBar can change their layout.
 */
package com.welsalio.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalio.toolbox.ui.theme.line
import com.welsalio.toolbox.ui.theme.primary
import com.welsalio.toolbox.ui.theme.segBg
import com.welsalio.toolbox.ui.theme.textSub

import top.yukonga.miuix.kmp.basic.Text

/**
 * 分段胶囊按钮组。modes（也可写作 options）: List<Pair<value, label>>。
 */
@Composable
fun ModePills(
    modes: List<Pair<String, String>> = emptyList(),
    current: String,
    modifier: Modifier = Modifier,
    onSelect: ((String) -> Unit)? = null,
    options: List<Pair<String, String>> = modes,
) {
    // Each pill gets weight 1f, so N options split the width equally. For example, three options
    // each take a third of the width left after the two 8dp gaps.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Reads options, which defaults to modes, so callers may pass either list. An options list
        // passed explicitly wins, and modes is then ignored. An empty list renders an empty row.
        options.forEach { (value, label) ->
            val isOn = value == current
            // A pill is highlighted when its value equals current. With options
            // ("a","A"),("b","B") and current "b", B is drawn on primary with white text and A on
            // segBg with textSub. If no value matches, no pill is highlighted, and duplicate
            // matching values all light up. The click handler is attached before padding, so the
            // padded area is tappable too. When onSelect is null the pills are display-only.
            Text(
                text = label,
                Modifier
                    .weight(1f)
                    .background(if (isOn) primary else segBg, RoundedCornerShape(12.dp))
                    .then(if (onSelect != null) Modifier.clickable { onSelect(value) } else Modifier)
                    .padding(vertical = 9.dp),
                color = if (isOn) Color.White else textSub,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * 只读信息进度条（仅展示）：标签+数值两端对齐、6dp 进度条、Min/Max 行。
 */
@Composable
fun ReadOnlyBar(
    label: String,
    valueText: String,
    pct: Float,               // 0..100
    minLabel: String,
    maxLabel: String,
    modifier: Modifier = Modifier
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(text = label, color = textSub, fontSize = 12.sp)
            // Tabular figures give every digit the same width, so the value text does not shift
            // sideways as its digits change.
            Text(text = valueText, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                style = TextStyle(fontFeatureSettings = "tnum"))
        }
        Spacer(Modifier.height(6.dp))
        // Percentages outside 0..100 are clamped, so 140 draws a full bar and -20 an empty one; the
        // 999dp corner radius gives fully round ends at 6dp height.
        LinearProgressIndicator(
            progress = { (pct / 100f).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(999.dp)),
            color = primary,
            trackColor = line
        )
        // The min and max labels sit at the two ends, 4dp under the bar, and do not move with pct.
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(text = minLabel, color = textSub, fontSize = 10.sp)
            Text(text = maxLabel, color = textSub, fontSize = 10.sp)
        }
    }
}

/** 主色实心按钮（满宽）：文字 + 是否可点。 */
@Composable
fun AccentButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // When enabled is false the Button ignores taps and uses the default disabled container color,
    // because only the enabled colors are overridden here. The 12dp corners match the pill shape.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = Color.White),
    ) { Text(text = text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
}
