package com.welsalio.toolbox.data.model

/**
 * Single system component entry.
 * [packageName] is the component's package, [displayName] is what the UI renders.
 * [installedForUser] is null when not known.
 */
data class SystemComponent(
    val packageName: String,
    val displayName: String,
    val installedForUser: Boolean? = null,
)
