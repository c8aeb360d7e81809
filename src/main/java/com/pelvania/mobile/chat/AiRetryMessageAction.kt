/*
 * Binds one message to the retry callback as a no-argument action.
 */
package com.pelvania.mobile.chat

internal class AiRetryMessageAction(
    private val onRetryMessage: (AiChatMessage) -> Unit,
    private val item: AiChatMessage,
) : () -> Unit {
    override fun invoke() {
        onRetryMessage(item)
    }
}
