package com.pelvania.mobile.chat

/** Publishes the committed thread id and items onto the latest state. */
internal data object ChatViewModelCommitCandidatePublish : (ChatUiState, ChatThreadState) -> ChatUiState {
    /**
     * Only threadId and items are replaced; other UI fields stay as in the latest state.
     */
    override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
        latestState.copy(
            threadId = committedState.threadId,
            items = committedState.items,
        )
}
