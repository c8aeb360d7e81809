/*
 * Computes the thread state after a send fails while a pending copy of the message is still held.
 * It first marks the provisional message failed in the latest items. If that id is no longer among
 * the result's items, it instead merges the pending copy, with status set to failed, into the
 * latest items.
 */
package com.pelvania.mobile.chat

internal class SendPartnerPendingFailedUpdate(
    private val viewModel: ChatViewModel,
    private val currentThreadId: String,
    private val provisionalClientMessageId: String,
    private val pendingState: ChatThreadState,
) : (ChatUiState) -> ChatThreadState {
    override fun invoke(latestState: ChatUiState): ChatThreadState {
        val failedState = viewModel.repository.markFailedMessage(
            threadId = currentThreadId,
            currentItems = latestState.items,
            clientMessageId = provisionalClientMessageId,
        )
        // If pendingState also lacks the id, the fallback gets an empty incoming list.
        return if (failedState.items.any { it.clientMessageId == provisionalClientMessageId }) {
            failedState
        } else {
            // The provisional message is gone from the latest items, so re-add the pending copy as failed.
            viewModel.repository.applyRealtime(
                threadId = currentThreadId,
                items = latestState.items,
                incoming = pendingState.items
                    .firstOrNull { it.clientMessageId == provisionalClientMessageId }
                    ?.let { pending -> listOf(pending.copy(status = "failed")) }
                    .orEmpty(),
            )
        }
    }
}
