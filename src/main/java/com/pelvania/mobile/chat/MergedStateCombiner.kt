/*
 * Applies committed thread data to the latest UI state: threadId and items come from the committed
 * state, hasMoreHistory is read from the view model at call time, errorMessage is cleared, and all
 * other fields are kept.
 */
package com.pelvania.mobile.chat

internal class MergedStateCombiner(
    private val viewModel: ChatViewModel
) : (ChatUiState, ChatThreadState) -> ChatUiState {
    override fun invoke(
        latestState: ChatUiState,
        committedState: ChatThreadState
    ): ChatUiState {
        return latestState.copy(
            threadId = committedState.threadId,
            items = committedState.items,
            hasMoreHistory = viewModel.hasMoreHistory(),
            errorMessage = null
        )
    }
}
