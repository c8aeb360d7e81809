/*
 * A second no-op conversation consumer, behaving exactly like ConversationStateSink.
 */
package com.pelvania.mobile.chat

internal object ConversationStateSinkTwo : (AiChatConversationState) -> Unit {
    override fun invoke(conversation: AiChatConversationState) = Unit
}
