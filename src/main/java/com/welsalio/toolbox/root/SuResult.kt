/*
 * Ok holds stdout text; Err holds a message and an optional exit code.
 */
package com.welsalio.toolbox.root

sealed class SuResult {
    data class Ok(val stdout: String) : SuResult()
    data class Err(val message: String, val exitCode: Int? = null) : SuResult()
}
