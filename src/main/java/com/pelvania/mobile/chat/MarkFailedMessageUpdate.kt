/*
 * Has the repository mark the error's client message as failed within the latest items, yielding a
 * ChatThreadState rather than a full ChatUiState.
 */
package com.pelvania.mobile.chat

internal class MarkFailedMessageUpdate(
    private val viewModel: ChatViewModel,
    private val error: ChatSendMediaException
) : (ChatUiState) -> ChatThreadState {
    override fun invoke(latest: ChatUiState): ChatThreadState {
        return viewModel.repository.markFailedMessage(
            threadId = error.state.threadId,
            currentItems = latest.items,
            clientMessageId = error.clientMessageId
        )
    }
}
