/*
 * Exposes the conversation store's canonical private save as a plain function taking one
 * conversation state.
 */
package com.pelvania.mobile.chat

internal class CanonicalPrivateConversationSaver(
    private val receiver: AiChatConversationStore,
) : (AiChatConversationState) -> Unit {
    override fun invoke(state: AiChatConversationState) {
        receiver.saveCanonicalPrivate(state)
    }
}
