/*
 * Two-valued root outcome: Authorized or Denied.
 */
package com.welsalio.toolbox.root

enum class RootState { Authorized, Denied }
