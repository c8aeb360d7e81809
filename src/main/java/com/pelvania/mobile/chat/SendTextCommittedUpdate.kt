/*
 * Copies a committed thread's id and items into the UI state after a text send. It clears the
 * error and info messages and takes the sending flag from the caller.
 */
package com.pelvania.mobile.chat

internal class SendTextCommittedUpdate(
    private val stillSending: Boolean,
) : (ChatUiState, ChatThreadState) -> ChatUiState {
    override fun invoke(
        latestState: ChatUiState,
        committedState: ChatThreadState,
    ): ChatUiState {
        return latestState.copy(
            threadId = committedState.threadId,
            items = committedState.items,
            errorMessage = null,
            sending = stillSending,
            infoMessage = null,
        )
    }
}
