// Small stand-in for the miuix library (top.yukonga.miuix.kmp), not the real one: material3's
// Button filled with the colour given by ButtonDefaults.buttonColors(color).
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ButtonColors(val color: Color)

object ButtonDefaults {
    fun buttonColors(color: Color): ButtonColors = ButtonColors(color)
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: ButtonColors,
    content: @Composable RowScope.() -> Unit,
) {
    androidx.compose.material3.Button(
        onClick, modifier, shape = RoundedCornerShape(16.dp),
        colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = colors.color),
        content = content,
    )
}
