package com.pelvania.mobile.chat

/**
 * Stores the busy prompt and its status, and clears any earlier busy error and the screen-wide
 * error message.
 */
private class SendPartnerBusyUpdate(
    private val prompt: PendingBusyPrompt,
    private val stillSending: Boolean,
) : (ChatUiState, ChatThreadState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
        latestState.copy(
            threadId = committedState.threadId,
            items = committedState.items,
            skillState = latestState.skillState.copy(
                busyStatus = prompt.busyStatus,
                pendingBusyPrompt = prompt,
                busyError = null,
            ),
            sending = stillSending,
            errorMessage = null,
        )
}
