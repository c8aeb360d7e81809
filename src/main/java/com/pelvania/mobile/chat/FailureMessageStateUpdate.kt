/*
 * Copies the chat UI state with the panel closed and the stored failure message set as
 * errorMessage.
 */
package com.pelvania.mobile.chat

internal class FailureMessageStateUpdate(
    private val failureMessage: String
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return latestState.copy(
            panelOpen = false,
            errorMessage = failureMessage
        )
    }
}
