/*
 * Two axis choices; ChartLine uses Left when no axis is given.
 */
package com.welsalio.toolbox.ui.components

enum class ChartAxis { Left, Right }
