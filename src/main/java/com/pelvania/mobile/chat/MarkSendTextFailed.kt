/*
 * Marks the failed text message through the repository and returns the resulting thread state,
 * using the thread id from the exception's state and the items currently on screen.
 */
package com.pelvania.mobile.chat

internal class MarkSendTextFailed(
    private val viewModel: ChatViewModel,
    private val error: ChatSendTextException,
) : (ChatUiState) -> ChatThreadState {
    override fun invoke(latestState: ChatUiState): ChatThreadState {
        return viewModel.repository.markFailedMessage(
            threadId = error.state.threadId,
            currentItems = latestState.items,
            clientMessageId = error.clientMessageId,
        )
    }
}
