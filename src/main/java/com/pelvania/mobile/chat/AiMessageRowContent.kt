/*
 * Lays out a message row in sender order: incoming rows put the avatar before the delivery slot
 * and bubble, while the user's rows put it after them.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelvania.mobile.app.ListenBondColors

internal class AiMessageRowContent(
    private val mine: Boolean,
    private val avatarLabel: String,
    private val item: AiChatMessage,
    private val retryAction: (() -> Unit)?,
    private val currentAvatarUrl: String?,
    private val colors: ListenBondColors,
) {
    @Composable
    operator fun invoke(rowAiMessageRow: RowScope) {
        if (!mine) {
            // Incoming avatars never load an image; only the user's avatar uses currentAvatarUrl.
            AiMessageAvatar(avatarLabel = avatarLabel, imageUrl = null, outgoing = false, incoming = true)
        }
        // retryAction is null for incoming messages, so their slot gets no retry callback.
        ChatMessageDeliveryIndicatorSlot(sendState = item.sendState, mine = mine, onRetry = retryAction)
        AiMessageBubble(outgoing = mine) {
            AiMessageBubbleContent(item = item, mine = mine, colors = colors)(this)
        }
        if (mine) {
            AiMessageAvatar(avatarLabel = avatarLabel, imageUrl = currentAvatarUrl, outgoing = true, incoming = false)
        }
    }
}
