/*
 * Bundles the colours used for each side, the selection, inactive rings and labels.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.graphics.Color

internal data class RelationshipRingChartColors(
    val self: Color,
    val partner: Color,
    val selected: Color,
    val inactive: Color,
    val label: Color,
)
