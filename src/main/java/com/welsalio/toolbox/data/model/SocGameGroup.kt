package com.welsalio.toolbox.data.model

/** A game group. */
data class SocGameGroup(
    val id: String,
    val name: String,
    val dynamic: Boolean = false,
    val games: List<SocGame> = emptyList(),
    val profiles: List<SocProfile> = emptyList(),
    val isolation: List<Int> = emptyList(),
)
