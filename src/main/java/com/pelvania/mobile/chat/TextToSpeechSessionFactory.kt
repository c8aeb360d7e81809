/*
 * Passes the conversation and event callback to the injected starter's start and returns the
 * resulting voice session, the same shape as RealtimeVoiceSessionFactory.
 */
package com.pelvania.mobile.chat

internal class TextToSpeechSessionFactory(
    private val platformTextToSpeechSessionStarter: PlatformAiRealtimeVoiceSessionStarter,
) : (AiChatConversationState, (AiRealtimeVoiceEvent) -> Unit) -> AiRealtimeVoiceSession {
    override fun invoke(
        conversation: AiChatConversationState,
        onEvent: (AiRealtimeVoiceEvent) -> Unit,
    ): AiRealtimeVoiceSession = platformTextToSpeechSessionStarter.start(
        conversation,
        onEvent,
    )
}
