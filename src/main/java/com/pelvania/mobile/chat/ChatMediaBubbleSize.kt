package com.pelvania.mobile.chat

import androidx.compose.ui.unit.Dp

/**
 * Bubble dimensions as Dp values for width and height.
 */
internal data class ChatMediaBubbleSize(
    val width: Dp,
    val height: Dp,
)
