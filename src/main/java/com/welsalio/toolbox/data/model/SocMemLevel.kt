package com.welsalio.toolbox.data.model

/**
 * MEM cluster setting: either [Auto] or a concrete [Level].
 */
sealed interface SocMemLevel {
    data object Auto : SocMemLevel
    /**
     * Any Int is accepted; this type enforces no range.
     */
    data class Level(val level: Int) : SocMemLevel
}
