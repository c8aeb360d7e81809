package com.pelvania.mobile.chat

/**
 * Holds the send behind a busy prompt. It clears the draft, stores the prompt with its busyStatus
 * and drops any earlier busyPromptMessage.
 */
private class SendTextBusyPromptUpdate(
    private val prompt: PendingBusyPrompt,
    private val stillSending: Boolean
) : (ChatUiState, ChatThreadState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
        latestState.copy(
            currentThreadId = committedState.threadId,
            chatItems = committedState.items,
            draftText = "",
            skillState = latestState.skillState.copy(
                busyStatus = prompt.busyStatus,
                pendingBusyPrompt = prompt,
                busyPromptMessage = null
            ),
            sending = stillSending,
            infoMessage = null
        )
}
