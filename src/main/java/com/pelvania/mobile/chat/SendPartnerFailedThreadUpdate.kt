/*
 * Marks the provisional message, matched by client message id, as failed in the latest UI items
 * and returns the resulting thread state.
 */
package com.pelvania.mobile.chat

internal class SendPartnerFailedThreadUpdate(
    private val viewModel: ChatViewModel,
    private val currentThreadId: String,
    private val provisionalClientMessageId: String,
) : (ChatUiState) -> ChatThreadState {
    /**
     * Runs the same steps as the retry update, passing only the marked items to applyRealtime.
     */
    override fun invoke(latestState: ChatUiState): ChatThreadState =
        viewModel.repository.applyRealtime(
            threadId = currentThreadId,
            items = viewModel.repository.markFailedMessage(
                threadId = currentThreadId,
                currentItems = latestState.items,
                clientMessageId = provisionalClientMessageId,
            ).items,
            incoming = emptyList(),
        )
}
