/*
 * Suspends on BrightnessSource.readAll() and returns its BrightnessState unchanged, with no
 * mapping.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.data.model.BrightnessState
import com.welsalio.toolbox.data.source.BrightnessSource

internal suspend fun readAllBrightness(): BrightnessState = BrightnessSource.readAll()
