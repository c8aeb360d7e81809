/*
 * Builds the UI state from a committed thread: copies threadId and items, clears errorMessage, and
 * keeps sending true while the view model reports active outgoing operations.
 */
package com.pelvania.mobile.chat

internal class SentStateCommitUpdate(
    private val viewModel: ChatViewModel
) : (ChatUiState, ChatThreadState) -> ChatUiState {
    override fun invoke(
        latestState: ChatUiState,
        committedState: ChatThreadState
    ): ChatUiState {
        return latestState.copy(
            sending = viewModel.hasActiveOutgoingOperations(),
            errorMessage = null,
            threadId = committedState.threadId,
            items = committedState.items
        )
    }
}
