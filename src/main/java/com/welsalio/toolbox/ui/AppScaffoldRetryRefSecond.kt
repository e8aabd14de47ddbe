/*
 * Wraps the view model's retry as a bound, argument-free function value.
 */
package com.welsalio.toolbox.ui

import com.welsalio.toolbox.data.ToolboxViewModel

internal fun appScaffoldRetryRefSecond(viewModel: ToolboxViewModel): () -> Unit = viewModel::retry
