/*
 * Fixed sizes, fractions and thresholds for a sheet's visible heights, expanded top inset and drag
 * settling, in dp or plain numbers.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.ui.unit.dp

internal object AiNoteMotionTokens {
    val collapsedVisibleHeight = 116.dp
    val minimumHalfExpandedVisibleHeight = 240.dp
    const val halfExpandedVisibleFraction = 0.5f
    val expandedTopInset = 12.dp
    val velocityThreshold = 1_000.dp
    const val positionalThresholdFraction = 0.35f
    const val minimumValidHeightPx = 2f
    /**
     * A plain float with the same number as the 240 dp minimum above, with no density conversion
     * applied.
     */
    const val minimumHalfExpandedVisibleHeightPx = 240f
}
