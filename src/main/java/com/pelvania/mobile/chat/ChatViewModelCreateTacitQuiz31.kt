/*
 * Ends the tool-busy state and clears the error, leaving every other field as it was.
 */
package com.pelvania.mobile.chat


internal object ChatViewModelCreateTacitQuiz31 : (ChatUiState) -> ChatUiState {

    override fun invoke(
        latestState: ChatUiState
    ): ChatUiState {
        return latestState.copy(
            toolBusy = false,
            errorMessage = null
        )
    }
}
