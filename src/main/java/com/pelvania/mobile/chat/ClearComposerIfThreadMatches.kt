/*
 * Clears the composer text, quote and info message after a send, but only while the displayed
 * thread is still the one the send was for; the sending flag is recomputed from the view model.
 */
package com.pelvania.mobile.chat

internal class ClearComposerIfThreadMatches(
    private val currentThreadId: String?,
    private val viewModel: ChatViewModel,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        // Only the state's id is trimmed, so a null or padded currentThreadId never matches and
        // latestState is returned unchanged.
        return if (latestState.threadId.trim() == currentThreadId) {
            latestState.copy(
                composerText = "",
                sending = viewModel.hasActiveOutgoingOperations(),
                composerQuote = null,
                infoMessage = null,
            )
        } else {
            latestState
        }
    }
}
