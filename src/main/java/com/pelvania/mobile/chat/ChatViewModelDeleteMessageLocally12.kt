/*
 * Copies the threadId and items from a committed local delete into the UI state. It sets a
 * local-deletion notice and clears the error.
 */
package com.pelvania.mobile.chat


internal object ChatViewModelDeleteMessageLocally12 : (ChatUiState, ChatThreadState) -> ChatUiState {

    override fun invoke(
        latestState: ChatUiState,
        committedState: ChatThreadState
    ): ChatUiState {
        return latestState.copy(
            threadId = committedState.threadId,
            items = committedState.items,
            infoMessage = "已从本地删除，对方仍可见。",
            errorMessage = null
        )
    }
}
