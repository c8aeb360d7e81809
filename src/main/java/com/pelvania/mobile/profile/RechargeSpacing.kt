/*
 * Fixed dp spacing values for the recharge layouts, each a multiple of the 8 dp grid step.
 */
package com.pelvania.mobile.profile

import androidx.compose.ui.unit.dp

internal object RechargeSpacing {
    val grid = 8.dp
    val content = 16.dp
    val section = 24.dp
}
