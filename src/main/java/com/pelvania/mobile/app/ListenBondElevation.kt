/*
 * Ranked elevation steps in dp; the level number is not the size: level2 is 3 dp.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ListenBondElevation {
    val none: Dp = 0.dp
    val level1: Dp = 1.dp
    val level2: Dp = 3.dp
    val level3: Dp = 6.dp
    val level4: Dp = 8.dp
    val level5: Dp = 12.dp
}
