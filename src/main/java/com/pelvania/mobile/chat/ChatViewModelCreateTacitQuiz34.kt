/*
 * Clears toolBusy and errorMessage on the latest state, giving the same result as
 * ChatViewModelCreateTacitQuiz31.
 */
package com.pelvania.mobile.chat


internal object ChatViewModelCreateTacitQuiz34 : (ChatUiState) -> ChatUiState {

    override fun invoke(
        latestState: ChatUiState
    ): ChatUiState {
        return latestState.copy(
            toolBusy = false,
            errorMessage = null
        )
    }
}
