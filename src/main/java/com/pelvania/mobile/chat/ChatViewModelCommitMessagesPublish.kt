package com.pelvania.mobile.chat

/** Publishes the committed thread id and items onto the latest state. */
internal data object ChatViewModelCommitMessagesPublish : (ChatUiState, ChatThreadState) -> ChatUiState {
    /**
     * Must publish the committed items unchanged; the verifying caller checks this.
     */
    override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
        latestState.copy(
            threadId = committedState.threadId,
            items = committedState.items,
        )
}
