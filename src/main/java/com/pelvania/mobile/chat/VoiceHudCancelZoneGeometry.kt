/*
 * Holds the voice HUD cancel zone's pixel geometry: a vertical canvas band plus a stroked arc.
 */
package com.pelvania.mobile.chat

import androidx.compose.ui.geometry.Rect

data class VoiceHudCancelZoneGeometry(
    val canvasTopPx: Float,
    val canvasHeightPx: Float,
    val arcRect: Rect,
    val strokeWidthPx: Float,
    val startAngleDegrees: Float,
    val sweepAngleDegrees: Float,
)
