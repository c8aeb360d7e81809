/*
 * Passes each conversation state to the store's general save, not its canonical private save.
 */
package com.pelvania.mobile.chat

internal class ConversationStateSaver(
    private val receiver: AiChatConversationStore,
) : (AiChatConversationState) -> Unit {
    override fun invoke(state: AiChatConversationState) {
        receiver.save(state)
    }
}
