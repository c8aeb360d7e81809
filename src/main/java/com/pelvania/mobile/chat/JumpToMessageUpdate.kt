package com.pelvania.mobile.chat

/**
 * Sets pendingJumpMessageId and leaves every other state field unchanged.
 */
internal class JumpToMessageUpdate(
    private val normalizedMessageId: String
) : (ChatUiState) -> ChatUiState {
    override fun invoke(current: ChatUiState): ChatUiState {
        return current.copy(
            pendingJumpMessageId = normalizedMessageId
        )
    }
}
