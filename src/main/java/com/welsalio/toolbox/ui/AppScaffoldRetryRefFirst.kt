/*
 * Returns viewModel.retry as a no-argument callback bound to this instance.
 */
package com.welsalio.toolbox.ui

import com.welsalio.toolbox.data.ToolboxViewModel

internal fun appScaffoldRetryRefFirst(viewModel: ToolboxViewModel): () -> Unit = viewModel::retry
