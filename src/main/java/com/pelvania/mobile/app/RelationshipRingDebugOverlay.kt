/*
 * A composable that takes the ring's centre and outer radius as fractions, a vertical scale, a hex
 * line colour and a modifier.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun RelationshipRingDebugOverlay(
    centerXFraction: Float,
    centerYFraction: Float,
    outerRadiusFraction: Float,
    verticalScale: Float,
    lineColorHex: String,
    modifier: Modifier = Modifier,
) {
    // Draws nothing.
}
