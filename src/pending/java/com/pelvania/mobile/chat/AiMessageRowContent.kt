package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import com.pelvania.mobile.app.ListenBondColors

/**
 * Message row. An incoming message puts its avatar before the bubble, and the user's own message
 * puts it after.
 */
internal class AiMessageRowContent(
    private val mine: Boolean,
    private val avatarLabel: String,
    private val item: AiChatMessage,
    private val retryAction: (() -> Unit)?,
    private val currentAvatarUrl: String?,
    private val colors: ListenBondColors,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowAiMessageRow: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        if ((changed and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // This trace key matches the rememberComposableLambda key used in
            // AiMessageItemContent.
            if (isTraceInProgress()) {
                traceEventStart(
                    -449092955,
                    changed,
                    -1,
                    "com.pelvania.mobile.chat.AiConversationContent.<anonymous>.<anonymous>.<anonymous> (AiChatScene.kt:543)",
                )
            }
            // The replace group keeps later calls in stable slots when the incoming avatar appears
            // or disappears.
            composer.startReplaceGroup(746537089)
            if (!mine) {
                // The incoming avatar shows only its label, never an image.
                AiMessageAvatar(
                    avatarLabel = avatarLabel,
                    imageUrl = null,
                    outgoing = false,
                    incoming = true,
                    composer = composer,
                    changed = 3504,
                )
            }
            composer.endReplaceGroup()
            // The indicator sits between the avatar and the bubble. retryAction is null for
            // incoming messages.
            ChatMessageDeliveryIndicatorSlot(
                sendState = item.sendState,
                outgoing = mine,
                onRetry = retryAction,
                composer = composer,
                changed = 0,
                wrappingLayoutAttributes = 0,
            )
            AiMessageBubble(
                outgoing = mine,
                content =
                    rememberComposableLambda(
                        -93669002,
                        true,
                        AiMessageBubbleContent(
                            item = item,
                            mine = mine,
                            colors = colors,
                        ),
                        composer,
                        54,
                    ),
                composer = composer,
                changed = 48,
            )
            if (mine) {
                // Only the user's own avatar uses currentAvatarUrl, which may be null.
                AiMessageAvatar(
                    avatarLabel = avatarLabel,
                    imageUrl = currentAvatarUrl,
                    outgoing = true,
                    incoming = false,
                    composer = composer,
                    changed = 3120,
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
