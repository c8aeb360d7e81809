/*
 * Clears pendingJumpMessageId only when it equals the given id, so a different jump request set in
 * between is kept.
 */
package com.pelvania.mobile.chat

internal class ConsumeJumpToMessageUpdate(
    private val normalizedMessageId: String
) : (ChatUiState) -> ChatUiState {
    override fun invoke(state: ChatUiState): ChatUiState = if (state.pendingJumpMessageId == normalizedMessageId) {
        state.copy(pendingJumpMessageId = null)
    } else {
        state
    }
}
