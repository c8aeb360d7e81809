/*
 * Copies the state with the stored text as infoMessage and clears errorMessage, the reverse of the
 * error update.
 */
package com.pelvania.mobile.chat

internal class CompletedJobInfoUpdate(
    private val infoMessage: String
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return latestState.copy(infoMessage = infoMessage, errorMessage = null)
    }
}
