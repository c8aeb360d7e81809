/*
 * Events passed to the onEvent callback of a voice session: conversation or snapshot updates, a
 * final transcript, a failure message, or the stop signal.
 */
package com.pelvania.mobile.chat

internal sealed interface AiRealtimeVoiceEvent {
    data class ConversationChanged(val conversation: AiChatConversationState) : AiRealtimeVoiceEvent

    data class SnapshotChanged(val snapshot: AiRealtimeVoiceSnapshot) : AiRealtimeVoiceEvent

    data class FinalTranscript(val text: String) : AiRealtimeVoiceEvent

    data class Failed(val message: String) : AiRealtimeVoiceEvent

    data object Stopped : AiRealtimeVoiceEvent
}
