/*
 * Holds one immutable snapshot of the chat screen. It covers the conversation data, the composer
 * text, the load and send flags and the error text. Two further groups of fields cover the live
 * voice session and the reading of replies aloud. Changes are made with copy, and the defaults
 * describe an empty, idle screen with the speakerphone on.
 */
package com.pelvania.mobile.chat

internal data class AiChatUiState(
    val spaceId: String? = null,
    val conversationId: String = "",
    val items: List<AiChatMessage> = emptyList(),
    val pendingConfirmation: AiChatToolConfirmation? = null,
    val operation: AiChatOperationObservation? = null,
    val composerText: String = "",
    val busy: Boolean = false,
    val sending: Boolean = false,
    val errorMessage: String? = null,
    val realtimeVoiceSupported: Boolean = false,
    val realtimeVoiceMode: Boolean = false,
    val realtimeVoiceActive: Boolean = false,
    val realtimeVoiceStarting: Boolean = false,
    val realtimeVoiceStatusLabel: String = "",
    val realtimeTranscriptPreview: String = "",
    val realtimeAssistantPreview: String = "",
    val realtimeAssistantSpeaking: Boolean = false,
    val realtimeSpeakerphoneOn: Boolean = true,
    val autoReadRepliesEnabled: Boolean = false,
    val autoReadStarting: Boolean = false,
    val autoReadSpeaking: Boolean = false,
    val autoReadStatusLabel: String = "",
) {
    /**
     * Whitespace-only text never counts. For example, "  " trims to empty, so this is false even
     * when nothing is sending.
     */
    val canSend: Boolean
        get() = !sending && composerText.trim().isNotEmpty()
}
