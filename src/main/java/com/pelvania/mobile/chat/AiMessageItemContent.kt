/*
 * Composes one chat list entry for the message at an index. It picks the avatar label, builds a
 * retry handler only for the user's own messages, and passes both to AiMessageRowContent inside a
 * row aligned by sender.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelvania.mobile.app.ListenBondColors

internal class AiMessageItemContent(
    private val items: List<AiChatMessage>,
    private val currentProfileName: String?,
    private val onRetryMessage: (AiChatMessage) -> Unit,
    private val currentAvatarUrl: String?,
    private val colors: ListenBondColors,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val item = items[index]
        val mine = item.isFromUser
        val avatarLabel =
            if (mine) {
                // A null, empty or whitespace-only profile name falls back to the default label,
                // and other names are trimmed, so "  x  " becomes "x".
                currentProfileName?.trim()?.takeIf { it.isNotEmpty() } ?: "我"
            } else {
                "聆伴"
            }
        // A new handler is built only when the callback or the item changed. Incoming messages
        // get no retry handler.
        val retryAction: (() -> Unit)? =
            if (mine) remember(onRetryMessage, item) { AiRetryMessageAction(onRetryMessage = onRetryMessage, item = item) } else null
        AiMessageRow(outgoing = mine) {
            AiMessageRowContent(
                mine = mine,
                avatarLabel = avatarLabel,
                item = item,
                retryAction = retryAction,
                currentAvatarUrl = currentAvatarUrl,
                colors = colors,
            )(this)
        }
    }
}
