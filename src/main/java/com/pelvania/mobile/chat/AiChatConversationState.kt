/*
 * Groups one conversation's messages with an optional pending tool confirmation and an optional
 * operation observation.
 */
package com.pelvania.mobile.chat

internal data class AiChatConversationState(
    val spaceId: String,
    val conversationId: String,
    val items: List<AiChatMessage>,
    val pendingConfirmation: AiChatToolConfirmation? = null,
    val operation: AiChatOperationObservation? = null,
)
