package com.pelvania.mobile.chat

/**
 * Layout rect of the voice HUD, in pixels.
 */
data class VoiceHudLayoutInfo(
    val leftPx: Float,
    val topPx: Float,
    val widthPx: Float,
    val heightPx: Float,
)
