package com.welsalio.toolbox.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

import com.welsalio.toolbox.data.AppUsage

/** An app usage item with its label and optional icon, awaiting an action. */
private data class PendingAppAction(
    val item: AppUsage,
    val label: String,
    val icon: ImageBitmap?,
)
