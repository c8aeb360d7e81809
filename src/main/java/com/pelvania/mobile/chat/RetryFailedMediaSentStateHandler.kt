/*
 * Hands a pending thread state to the view model's commitActiveThreadCandidate, with
 * SentStateCommitUpdate as the publish step that builds the UI state.
 */
package com.pelvania.mobile.chat

internal class RetryFailedMediaSentStateHandler(
    private val viewModel: ChatViewModel
) : (ChatThreadState) -> Unit {
    override fun invoke(pendingState: ChatThreadState) {
        viewModel.commitActiveThreadCandidate(
            threadState = pendingState,
            publish = SentStateCommitUpdate(viewModel)
        )
    }
}
