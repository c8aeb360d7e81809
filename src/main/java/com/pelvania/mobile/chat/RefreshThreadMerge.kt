/*
 * Reducer that copies a committed thread's id and items into the UI state after a refresh,
 * recomputes hasMoreHistory from the view model and clears the error.
 */
package com.pelvania.mobile.chat

internal class RefreshThreadMerge(
    private val viewModel: ChatViewModel,
) : (ChatUiState, ChatThreadState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
        latestState.copy(
            threadId = committedState.threadId,
            items = committedState.items,
            hasMoreHistory = viewModel.hasMoreHistory(),
            errorMessage = null,
        )
}
