/*
 * Suspends on WifiSource.readAll() and hands back its WifiState without changes.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.data.model.WifiState
import com.welsalio.toolbox.data.source.WifiSource

internal suspend fun readAllWifi(): WifiState = WifiSource.readAll()
