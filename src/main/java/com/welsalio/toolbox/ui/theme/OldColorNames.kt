package com.welsalio.toolbox.ui.theme

import androidx.compose.ui.graphics.Color

/*
 * Capitalised names some screens import, each read from the matching getter in Color.kt. They live
 * in their own file because TextSub and textSub (or Danger and danger) would share one JVM getter
 * name in one file.
 */
/** 共享状态色：危险（Color.kt 的 danger 即读它，与 ok / warn 一样不随调色板变）。 */
val Danger = Color(0xFFEF4444)
val TextPrimary: Color get() = textPrimary
val TextSub: Color get() = textSub
val BadgeBlueBg: Color get() = badgeBlueBg
val BadgeBlueFg: Color get() = badgeBlueFg
val BadgeGreenBg: Color get() = badgeGreenBg
val BadgeOrangeFg: Color get() = badgeOrangeFg
val Success: Color get() = ok
val mintMain: Color get() = ok
val GradStart: Color get() = primary
val GradEnd: Color get() = primary2
