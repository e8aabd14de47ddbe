/*
 * Fetches device frequencies from SocController as a nullable result; loadInitial runs it
 * concurrently.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.data.model.DeviceFreqs
import com.welsalio.toolbox.data.source.SocController

internal suspend fun loadDeviceFreqs(): DeviceFreqs? = SocController.readDeviceFreqs()
