// Small stand-in for the miuix library (top.yukonga.miuix.kmp), not the real one: material3's
// Switch with the miuix primary colour as the checked track.
package top.yukonga.miuix.kmp.basic

import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun Switch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    androidx.compose.material3.Switch(
        checked, onCheckedChange, modifier, enabled = enabled,
        colors = SwitchDefaults.colors(checkedTrackColor = MiuixTheme.colorScheme.primary),
    )
}
