/*
 * Carries a text style plus an optional fallback width, height and scale.
 */
package com.pelvania.mobile.records

import androidx.compose.ui.text.TextStyle

internal data class LifeScreenMomentPromptMeasurement(
    val style: TextStyle,
    val fallbackWidthPx: Int = 0,
    val fallbackHeightPx: Int = 0,
    val fallbackScale: Float = 1f
) {
    /**
     * True only when both fallback sizes are positive, so the default zeros keep it false.
     */
    val usesFullTextFallback: Boolean
        get() = fallbackWidthPx > 0 && fallbackHeightPx > 0
}
