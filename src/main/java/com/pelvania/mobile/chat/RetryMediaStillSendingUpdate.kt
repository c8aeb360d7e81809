/*
 * Copies the committed thread's id and items into the latest UI state, sets sending as given and
 * clears errorMessage. Unlike the busy variant, it leaves skillState untouched.
 */
package com.pelvania.mobile.chat

internal class RetryMediaStillSendingUpdate(
    private val stillSending: Boolean
) : (ChatUiState, ChatThreadState) -> ChatUiState {
    override fun invoke(
        latest: ChatUiState,
        latestCommitted: ChatThreadState
    ): ChatUiState {
        return latest.copy(
            threadId = latestCommitted.threadId,
            items = latestCommitted.items,
            sending = stillSending,
            errorMessage = null
        )
    }
}
