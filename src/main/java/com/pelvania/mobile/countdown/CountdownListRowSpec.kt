/*
 * Fixed layout sizes and weights for a countdown list row.
 */
package com.pelvania.mobile.countdown

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object CountdownListRowSpec {
    val rowHeight: Dp = 76.dp
    const val statusWidthFraction = 0.325f
    const val statusUnitWeight = 1f
    /**
     * The value gets 1.9 parts to the unit's 1, about 66% of the status width.
     */
    const val statusValueWeight = 1.9f
}
