package com.pelvania.mobile.chat

private class SendTextSentStateCallback(
    private val viewModel: ChatViewModel
) : (ChatThreadState) -> Unit {
    override fun invoke(pendingState: ChatThreadState) {
        viewModel.beforePendingMessageCommit()
        // sending is recomputed instead of cleared, so it stays true while other outgoing
        // operations remain active.
        viewModel.commitActiveThreadCandidate(pendingState) { latestState, committedState ->
            latestState.copy(
                currentThreadId = committedState.threadId,
                chatItems = committedState.items,
                sending = viewModel.hasActiveOutgoingOperations(),
                infoMessage = null
            )
        }
    }
}
