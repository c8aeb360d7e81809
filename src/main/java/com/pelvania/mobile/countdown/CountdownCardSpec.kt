/*
 * Fixed sizes and timings for a countdown card, given both as Dp values and as raw Float design
 * numbers.
 */
package com.pelvania.mobile.countdown

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The Float constants repeat the Dp values as plain numbers: designHeightDp and cardHeight are
 * both 330.
 */
object CountdownCardSpec {
    val horizontalInset: Dp = 24.dp
    val cardHeight: Dp = 330.0f.dp
    val headerHeight: Dp = 104.0f.dp
    val footerHeight: Dp = 70.0f.dp
    val footerDividerHeight: Dp = 1.0f.dp
    val elevation: Dp = 4.dp

    /**
     * Duration in milliseconds.
     */
    const val entryAnimationDurationMs: Long = 300L

    /**
     * Design width has no Dp counterpart here.
     */
    const val designWidthDp: Float = 312.0f
    const val designHeightDp: Float = 330.0f
    const val headerHeightDp: Float = 104.0f
    const val footerHeightDp: Float = 70.0f
    const val footerDividerHeightDp: Float = 1.0f
}
