/*
 * Callable object that sends a fixed interaction type with the MESSAGE_QUICK_SEND source, tagged
 * with the bubble's window centre.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class PairMessageRowQuickSendAction(
    private val onSendInteraction: (
        type: PairChatInteractionType,
        source: PairChatInteractionSource,
        trigger: InteractionVisualTrigger
    ) -> Unit,
    private val interactionType: PairChatInteractionType,
    private val interactionBubbleCenterInWindow: MutableState<Offset?>
) : () -> Unit {
    override fun invoke() {
        // The MutableState is read when invoked, not when constructed, so the latest stored centre
        // is used, which may be null.
        onSendInteraction(
            interactionType,
            PairChatInteractionSource.MESSAGE_QUICK_SEND,
            InteractionVisualTrigger(interactionBubbleCenterInWindow.value)
        )
    }
}
