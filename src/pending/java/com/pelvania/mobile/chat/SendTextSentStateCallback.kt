package com.pelvania.mobile.chat

private class SendTextSentStateCallback(
    private val viewModel: ChatViewModel
) : (ChatThreadState) -> Unit {
    override fun invoke(pendingState: ChatThreadState) {
        viewModel.beforePendingMessageCommit()
        // isSendingMessage is recomputed instead of cleared, so it stays true while other outgoing
        // operations remain active.
        viewModel.commitActiveThreadCandidate(pendingState) { latestState, committedState ->
            latestState.copy(
                currentThreadId = committedState.threadId,
                chatItems = committedState.items,
                isSendingMessage = viewModel.hasActiveOutgoingOperations(),
                infoMessage = null
            )
        }
    }
}
