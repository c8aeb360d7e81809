/*
 * Starts a voice session from a conversation and routes its events to onEvent.
 */
package com.pelvania.mobile.chat

internal interface AiRealtimeVoiceSessionStarter {
    fun start(
        conversation: AiChatConversationState,
        onEvent: (AiRealtimeVoiceEvent) -> Unit
    ): AiRealtimeVoiceSession
}
