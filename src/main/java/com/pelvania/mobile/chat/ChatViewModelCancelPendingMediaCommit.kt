package com.pelvania.mobile.chat

/** Publishes the committed thread after a pending media cancel and clears the error. */
internal data object ChatViewModelCancelPendingMediaCommit : (ChatUiState, ChatThreadState) -> ChatUiState {
    /**
     * Unlike the Still variant, isSending keeps whatever value the latest state holds.
     */
    override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
        latestState.copy(
            threadId = committedState.threadId,
            items = committedState.items,
            errorMessage = null,
        )
}
