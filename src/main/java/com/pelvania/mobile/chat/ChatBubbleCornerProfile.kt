/*
 * Holds one Dp value for each of a chat bubble's four corners.
 */
package com.pelvania.mobile.chat

import androidx.compose.ui.unit.Dp

internal data class ChatBubbleCornerProfile(
    val topStart: Dp,
    val topEnd: Dp,
    val bottomEnd: Dp,
    val bottomStart: Dp,
)
