/*
 * Probes root access through RootExecutor; loadInitial compares the result with
 * RootState.Authorized.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.RootState

internal suspend fun probeRootState(): RootState = RootExecutor.probeRoot()
