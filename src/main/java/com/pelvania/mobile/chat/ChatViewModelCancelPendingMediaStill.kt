package com.pelvania.mobile.chat

/** Publishes the committed thread after a pending media cancel, keeping the given sending flag. */
internal class ChatViewModelCancelPendingMediaStill(
    private val stillSending: Boolean,
) : (ChatUiState, ChatThreadState) -> ChatUiState {
    /**
     * The caller decides whether sends remain; only threadId, items, isSending and error change
     * here.
     */
    override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
        latestState.copy(
            threadId = committedState.threadId,
            items = committedState.items,
            sending = stillSending,
            errorMessage = null,
        )
}
