/*
 * Applies a partner-busy result to the UI: the committed thread id and items replace the latest
 * ones, and the prompt and its busy status go into skill state.
 */
package com.pelvania.mobile.chat

internal class SendPartnerBusyUpdate(
    private val prompt: PendingBusyPrompt,
    private val stillSending: Boolean,
) : (ChatUiState, ChatThreadState) -> ChatUiState {
    /**
     * Any earlier error message is cleared.
     */
    override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
        latestState.copy(
            threadId = committedState.threadId,
            items = committedState.items,
            skillState = latestState.skillState.copy(
                partnerBusyStatus = prompt.busyStatus,
                pendingBusyPrompt = prompt,
            ),
            sending = stillSending,
            errorMessage = null,
        )
}
