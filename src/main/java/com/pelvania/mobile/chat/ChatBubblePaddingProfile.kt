/*
 * Holds one Dp padding value for each of a chat bubble's four sides.
 */
package com.pelvania.mobile.chat

import androidx.compose.ui.unit.Dp

internal data class ChatBubblePaddingProfile(
    val start: Dp,
    val top: Dp,
    val end: Dp,
    val bottom: Dp,
)
