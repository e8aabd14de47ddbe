/*
 * Four fixed badge tones; ordinals follow declaration order: Blue, Green, Orange, Gray.
 */
package com.welsalio.toolbox.ui.components

enum class BadgeTone { Blue, Green, Orange, Gray }
