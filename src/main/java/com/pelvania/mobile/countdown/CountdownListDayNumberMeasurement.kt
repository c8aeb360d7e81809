/*
 * Holds the text style for a row's day number, with an optional fallback size in pixels and a
 * scale.
 */
package com.pelvania.mobile.countdown

import androidx.compose.ui.text.TextStyle

internal data class CountdownListDayNumberMeasurement(
    val style: TextStyle,
    val fallbackWidthPx: Int = 0,
    val fallbackHeightPx: Int = 0,
    val fallbackScale: Float = 1f
) {
    /**
     * The fallback applies only when both sizes are positive, so the zero defaults leave it off.
     */
    val usesFallback: Boolean
        get() = fallbackWidthPx > 0 && fallbackHeightPx > 0
}
