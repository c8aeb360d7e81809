/*
 * Wraps a FlowCollector so that AI chat state passes through unchanged in AI mode. In any other
 * mode, each emitted state is replaced by a fresh AiChatUiState before it is forwarded downstream.
 */
package com.pelvania.mobile.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ConversationModeFilterCollector<T : AiChatUiState>(
    private val collector: FlowCollector<AiChatUiState?>,
    private val conversationMode: ChatConversationMode
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Outside AI mode only the realtime voice state is carried over; everything else is reset.
        val filteredValue = if (conversationMode == ChatConversationMode.AI) {
            value
        } else {
            // Every field not passed here takes AiChatUiState's default value.
            AiChatUiState(
                realtimeVoiceMode = value.realtimeVoiceMode,
                realtimeVoiceActive = value.realtimeVoiceActive,
                realtimeVoiceStarting = value.realtimeVoiceStarting
            )
        }
        collector.emit(value = filteredValue)
    }
}
