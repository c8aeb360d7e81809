/*
 * Holds a conversation state together with optional assistant text, which is null when there is
 * none.
 */
package com.pelvania.mobile.chat

internal data class PlatformVoiceTurn(
    val conversation: AiChatConversationState,
    val assistantText: String?,
)
