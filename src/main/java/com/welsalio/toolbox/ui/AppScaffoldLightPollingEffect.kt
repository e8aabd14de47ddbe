/*
 * Passes onHome straight to the view model's setLightPolling on each call.
 */
package com.welsalio.toolbox.ui

import com.welsalio.toolbox.data.ToolboxViewModel

internal fun appScaffoldLightPollingEffect(viewModel: ToolboxViewModel, onHome: Boolean) {
    viewModel.setLightPolling(onHome)
}
