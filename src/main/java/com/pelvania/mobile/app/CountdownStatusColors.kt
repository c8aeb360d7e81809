/*
 * Holds fixed ARGB colors for countdown and elapsed status displays, plus the card, date, divider
 * and export colors. The Boolean selectors return the countdown color for true and the elapsed
 * color for false.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.graphics.Color

internal object CountdownStatusColors {
    val countdownHeader: Color = Color(0xFF1684C4)
    val elapsedHeader: Color = Color(0xFFF39A3D)
    val countdownLabel: Color = Color(0xFF0F6699)
    val elapsedLabel: Color = Color(0xFFC66C14)
    /**
     * The list value and list unit colors reuse the header and label colors, so changing a header
     * or label color also changes the list colors.
     */
    val countdownListValue: Color = countdownHeader
    val countdownListUnit: Color = countdownLabel
    val elapsedListValue: Color = elapsedHeader
    val elapsedListUnit: Color = elapsedLabel
    val cardSurface: Color = Color(0xFFFFFFFF)
    val cardInk: Color = Color(0xFF202124)
    val dateSurface: Color = Color(0xFFFAFAFA)
    val dateText: Color = Color(0xFF999999)
    val divider: Color = Color(0xFFEEEEEE)
    /**
     * All three export colors are white with different alpha bytes in 0xAARRGGBB form. The border
     * (0xA6) is the most opaque, then the inner border (0x66), then the scrim (0x20).
     */
    val exportScrim: Color = Color(0x20FFFFFF)
    val exportBorder: Color = Color(0xA6FFFFFF)
    val exportInnerBorder: Color = Color(0x66FFFFFF)

    fun statusHeader(isCountdown: Boolean): Color = if (isCountdown) countdownHeader else elapsedHeader

    fun statusLabel(isCountdown: Boolean): Color = if (isCountdown) countdownLabel else elapsedLabel

    fun listValue(isCountdown: Boolean): Color = if (isCountdown) countdownListValue else elapsedListValue

    fun listUnit(isCountdown: Boolean): Color = if (isCountdown) countdownListUnit else elapsedListUnit
}
