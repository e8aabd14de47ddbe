/*
 * Immutable value record holding a thread name and two integer fields.
 */
package com.welsalio.toolbox.data.source

data class RunningThread(val name: String, val count: Int, val lastCpu: Int)
