package com.pelvania.mobile.chat

/**
 * Sets pendingMessageJumpId and leaves every other state field unchanged.
 */
internal class JumpToMessageUpdate(
    private val normalizedMessageId: String
) : (ChatUiState) -> ChatUiState {
    override fun invoke(current: ChatUiState): ChatUiState {
        return current.copy(
            pendingMessageJumpId = normalizedMessageId
        )
    }
}
