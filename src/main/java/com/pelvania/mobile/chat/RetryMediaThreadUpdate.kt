/*
 * Only when the latest state's trimmed thread id equals currentThreadId does this recompute
 * sending from active outgoing operations and clear the error.
 */
package com.pelvania.mobile.chat

internal class RetryMediaThreadUpdate(
    private val currentThreadId: String,
    private val viewModel: ChatViewModel
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latest: ChatUiState): ChatUiState {
        return if (latest.threadId.trim() != currentThreadId) {
            latest
        } else {
            latest.copy(
                sending = viewModel.hasActiveOutgoingOperations(),
                errorMessage = null
            )
        }
    }
}
