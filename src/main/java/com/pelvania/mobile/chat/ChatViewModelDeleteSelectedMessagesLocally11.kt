/*
 * Deletes the selected messages locally against the latest items and returns the new thread state.
 */
package com.pelvania.mobile.chat


internal class ChatViewModelDeleteSelectedMessagesLocally11(
    private val model: ChatViewModel,
    private val currentThreadId: String,
    private val currentState: ChatUiState
) : (ChatUiState) -> ChatThreadState {

    override fun invoke(
        latestState: ChatUiState
    ): ChatThreadState {
        return model.repository.deleteMessagesLocally(
            threadId = currentThreadId,
            currentItems = latestState.items,
            messageKeys = currentState.selectedMessageKeys
        )
    }
}
