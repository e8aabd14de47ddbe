/*
 * Returns viewModel.loadChargeHistory as a no-argument callback bound to this instance.
 */
package com.welsalio.toolbox.ui

import com.welsalio.toolbox.data.ToolboxViewModel

internal fun appScaffoldHistoryRefFirst(viewModel: ToolboxViewModel): () -> Unit = viewModel::loadChargeHistory
