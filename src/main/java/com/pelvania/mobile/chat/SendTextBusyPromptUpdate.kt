/*
 * Builds the chat UI state shown when a sent text meets a busy partner prompt: it takes the thread
 * id and items from the committed thread, clears the composer and drops any info message.
 */
package com.pelvania.mobile.chat

/**
 * The prompt and its busy status both go into skill state, so the UI can show the pending busy
 * prompt alongside the partner's status.
 */
internal class SendTextBusyPromptUpdate(
    private val prompt: PendingBusyPrompt,
    private val stillSending: Boolean
) : (ChatUiState, ChatThreadState) -> ChatUiState {
    /**
     * Sending comes from the constructor flag instead of being cleared, so it can stay true while
     * other sends are still running.
     */
    override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
        latestState.copy(
            threadId = committedState.threadId,
            items = committedState.items,
            composerText = "",
            skillState = latestState.skillState.copy(
                partnerBusyStatus = prompt.busyStatus,
                pendingBusyPrompt = prompt,
            ),
            sending = stillSending,
            infoMessage = null
        )
}
