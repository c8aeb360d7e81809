/*
 * Immutable record of one interaction scene: its id, type, window-space center and mode.
 */
package com.pelvania.mobile.chat

import androidx.compose.ui.geometry.Offset

internal data class ActiveInteractionScene(
    val id: Long,
    val type: PairChatInteractionType,
    val centerInWindow: Offset,
    val mode: InteractionSceneMode,
)
