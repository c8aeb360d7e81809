/*
 * Merges the committed thread's id and items into the latest UI state after a media retry meets a
 * busy partner. It keeps sending as given, clears the error, and stores the busy prompt and its
 * status in skillState.
 */
package com.pelvania.mobile.chat

internal class RetryMediaBusyUpdate(
    private val prompt: PendingBusyPrompt,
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
            errorMessage = null,
            skillState = latest.skillState.copy(
                pendingBusyPrompt = prompt,
                partnerBusyStatus = prompt.busyStatus
            )
        )
    }
}
