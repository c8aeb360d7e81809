package com.pelvania.mobile.chat

/** Uses the polled candidate as is when the local items match it, otherwise merges it into the
 * local items while keeping the candidate's next cursor. */
internal class ChatViewModelCommitCandidateState(
    private val threadState: ChatThreadState,
    private val viewModel: ChatViewModel,
    private val normalizedThreadId: String,
) : (ChatUiState) -> ChatThreadState {
    override fun invoke(latestState: ChatUiState): ChatThreadState =
        if (latestState.items == threadState.items) {
            threadState
        } else {
            // Items differ, so the candidate is applied on top of the local items; its nextCursor
            // overrides the cursor the merge returns.
            viewModel.repository.applyRealtime(
                normalizedThreadId,
                latestState.items,
                threadState.items,
            ).copy(nextCursor = threadState.nextCursor)
        }
}
