/*
 * Border widths in dp, rising from a 1 dp hairline to 2.4 dp.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.unit.dp

object ListenBondStroke {
    val hairline = 1.dp
    val thin = 1.5.dp
    val standard = 2.dp
    val expressive = 2.4.dp
}
