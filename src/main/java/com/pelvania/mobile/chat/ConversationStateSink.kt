/*
 * Accepts a conversation state and discards it; every call does nothing.
 */
package com.pelvania.mobile.chat

internal object ConversationStateSink : (AiChatConversationState) -> Unit {
    override fun invoke(conversation: AiChatConversationState) = Unit
}
