package com.pelvania.mobile.chat

internal class SendTextSentStateCallback(
    private val viewModel: ChatViewModel
) : (ChatThreadState) -> Unit {
    override fun invoke(pendingState: ChatThreadState) {
        viewModel.beforePendingMessageCommit()
        // sending is recomputed instead of cleared, so it stays true while other outgoing
        // operations remain active.
        viewModel.commitActiveThreadCandidate(pendingState) { latestState, committedState ->
            latestState.copy(
                threadId = committedState.threadId,
                items = committedState.items,
                sending = viewModel.hasActiveOutgoingOperations(),
                infoMessage = null
            )
        }
    }
}
