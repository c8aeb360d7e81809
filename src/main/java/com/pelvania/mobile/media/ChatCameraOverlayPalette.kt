/*
 * Groups the camera overlay colours, from surfaces and border through text shades to selection
 * fill.
 */
package com.pelvania.mobile.media

import androidx.compose.ui.graphics.Color

internal data class ChatCameraOverlayPalette(
    val surface: Color,
    val surfaceStrong: Color,
    val border: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val selectedFill: Color,
)
