/*
 * Computes the thread state after a failed send by marking the provisional message failed in the
 * latest UI items.
 */
package com.pelvania.mobile.chat

internal class SendPartnerFailedThreadRetryUpdate(
    private val viewModel: ChatViewModel,
    private val currentThreadId: String,
    private val provisionalClientMessageId: String,
) : (ChatUiState) -> ChatThreadState {
    /**
     * The marked items then go through applyRealtime with an empty incoming list.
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
