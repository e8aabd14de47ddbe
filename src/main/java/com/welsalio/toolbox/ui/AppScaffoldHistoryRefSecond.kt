/*
 * Wraps the view model's loadChargeHistory as a bound, argument-free function value.
 */
package com.welsalio.toolbox.ui

import com.welsalio.toolbox.data.ToolboxViewModel

internal fun appScaffoldHistoryRefSecond(viewModel: ToolboxViewModel): () -> Unit = viewModel::loadChargeHistory
