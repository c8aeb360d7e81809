/*
 * Copies the state with the stored text as errorMessage and clears infoMessage, so the two are
 * never left set together by this update.
 */
package com.pelvania.mobile.chat

internal class CompletedJobErrorUpdate(
    private val errorMessage: String
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return latestState.copy(
            infoMessage = null,
            errorMessage = errorMessage
        )
    }
}
