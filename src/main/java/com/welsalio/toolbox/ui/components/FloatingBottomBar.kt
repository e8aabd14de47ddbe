/*
 * Draws a pill-shaped bottom navigation bar whose selected tab is marked by a tinted capsule that
 * slides between tabs. FloatingBottomBar lays out one FloatingBarItem per tab, measures the row
 * once it is placed, and divides that width into equal slots that position the capsule. The
 * capsule holds a second, primary-tinted copy of every tab, shifted opposite to the capsule so the
 * copy sits over the base row and only its part inside the capsule shows. The caller owns the
 * selection: taps report an index through onSelected, and the bar only reflects selectedIndex.
 */
package com.welsalio.toolbox.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalio.toolbox.ui.theme.cardBg
import com.welsalio.toolbox.ui.theme.primary
import com.welsalio.toolbox.ui.theme.textSub

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text

@Composable
fun FloatingBottomBar(
    tabs: List<FloatingBarTab>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // Measured row width in pixels, including the 4dp padding on each side; it stays 0 until the
    // first layout pass.
    val width = remember { mutableFloatStateOf(0f) }
    val itemWidth = remember { mutableFloatStateOf(0f) }
    // Tweens from the previous to the new selectedIndex over 260 ms, so a switch from 0 to 2
    // passes through fractional values and the capsule glides instead of jumping.
    val animatedIndex by animateFloatAsState(
        targetValue = selectedIndex.toFloat(),
        animationSpec = tween(260),
        label = "floating-bar-indicator",
    )

    Box(
        modifier = modifier.width(IntrinsicSize.Min),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            Modifier
                .onGloballyPositioned {
                    // The 4dp padding on both sides is removed before splitting, and the split is
                    // even because every item takes weight 1f. For example, a 320px row at density
                    // 1 with 3 tabs gives (320 − 8) / 3 = 104px per tab.
                    width.floatValue = it.size.width.toFloat()
                    itemWidth.floatValue =
                        ((width.floatValue - with(density) { 8.dp.toPx() }) / tabs.size).coerceAtLeast(0f)
                }
                .selectableGroup()
                .shadow(8.dp, CircleShape, clip = false)
                .background(cardBg, CircleShape)
                .height(64.dp)
                .padding(4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The base row tints the selected tab primary and every other tab textSub.
            tabs.forEachIndexed { index, tab ->
                FloatingBarItem(
                    tab = tab,
                    selected = selectedIndex == index,
                    tint = if (selectedIndex == index) primary else textSub,
                    onClick = { onSelected(index) },
                )
            }
        }

        // The capsule is skipped until onGloballyPositioned has produced a positive itemWidth, so
        // it is never drawn at zero width. Its 56dp height is the bar's 64dp minus 4dp padding top
        // and bottom.
        if (itemWidth.floatValue > 0f) {
            // Sliding indicator: clips a primary-tinted copy of the tabs, shifted back so it lines up with the bar
            Box(
                Modifier
                    .padding(horizontal = 4.dp)
                    .graphicsLayer { translationX = animatedIndex * itemWidth.floatValue }
                    .clip(CircleShape)
                    .background(primary.copy(alpha = 0.15f), CircleShape)
                    .height(56.dp)
                    .width(with(density) { itemWidth.floatValue.toDp() }),
                contentAlignment = Alignment.CenterStart,
            ) {
                // requiredWidth gives this copy the full content width of the bar, and the
                // unbounded wrapContentWidth lets it overflow the one-slot-wide capsule. Its
                // translation cancels the capsule's own shift: at animatedIndex 1 with 104px slots
                // the capsule moves +104px and this row moves −104px, so its tabs land exactly on
                // the base row's tabs.
                Row(
                    Modifier
                        .wrapContentWidth(Alignment.Start, unbounded = true)
                        .requiredWidth(with(density) { (width.floatValue - 8.dp.toPx()).toDp() })
                        .height(56.dp)
                        .graphicsLayer { translationX = -animatedIndex * itemWidth.floatValue },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    tabs.forEachIndexed { index, tab ->
                        FloatingBarItem(
                            tab = tab,
                            selected = selectedIndex == index,
                            tint = primary,
                            onClick = { onSelected(index) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Defined on RowScope so that weight(1f) can split the row equally, which the slot calculation
 * above depends on.
 */
@Composable
private fun RowScope.FloatingBarItem(
    tab: FloatingBarTab,
    selected: Boolean,
    tint: Color,
    onClick: () -> Unit,
) {
    // A remembered source with a null indication means taps show no ripple, leaving the sliding
    // capsule as the only selection feedback.
    val interaction = remember { MutableInteractionSource() }
    // The 76dp minimum width keeps each tab from shrinking below that size, and Role.Tab together
    // with the parent's selectableGroup exposes the items to accessibility services as one set of
    // tabs.
    Column(
        Modifier
            .defaultMinSize(minWidth = 76.dp)
            .selectable(
                selected = selected,
                interactionSource = interaction,
                indication = null,
                role = Role.Tab,
                onClick = onClick,
            )
            .fillMaxHeight()
            .weight(1f),
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(tab.icon, tab.label, Modifier.size(24.dp), tint)
        // The label is kept on a single line and may draw past the item's edges instead of being
        // cut off.
        Text(
            tab.label,
            color = tint,
            fontSize = 11.sp,
            lineHeight = 14.sp,
            overflow = TextOverflow.Visible,
            softWrap = false,
            maxLines = 1,
        )
    }
}
