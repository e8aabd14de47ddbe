package com.welsalio.toolbox.data.model

/** Module state: loading, error, missing, or ready with data. */
sealed interface ModuleState<out T> {
    /**
     * Typed as Nothing, so these states fit any ModuleState<T> through out-variance.
     */
    data object Loading : ModuleState<Nothing>
    data class Error(val reason: String) : ModuleState<Nothing>
    data class Missing(val reason: String) : ModuleState<Nothing>
    data class Ready<T>(val data: T) : ModuleState<T>

    /** NotSupported is a Missing with a fixed reason, so no `when` over the states needs a new branch. */
    companion object {
        val NotSupported: ModuleState<Nothing> = Missing("当前设备不支持")
    }
}
