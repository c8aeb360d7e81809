/*
 * Builds a realtime voice session by passing the conversation and event callback straight to the
 * platform starter and returning the session it starts.
 */
package com.pelvania.mobile.chat

internal class RealtimeVoiceSessionFactory(
    private val platformRealtimeVoiceSessionStarter: PlatformAiRealtimeVoiceSessionStarter,
) : (AiChatConversationState, (AiRealtimeVoiceEvent) -> Unit) -> AiRealtimeVoiceSession {
    override fun invoke(
        conversation: AiChatConversationState,
        onEvent: (AiRealtimeVoiceEvent) -> Unit,
    ): AiRealtimeVoiceSession = platformRealtimeVoiceSessionStarter.start(
        conversation,
        onEvent,
    )
}
