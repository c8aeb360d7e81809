/*
 * Puts the chat into tool-busy mode. It closes the panel, resets it to ROOT mode, and clears the
 * card and both messages.
 */
package com.pelvania.mobile.chat


internal object ChatViewModelCreateTacitQuiz2 : (ChatUiState) -> ChatUiState {

    override fun invoke(
        latestState: ChatUiState
    ): ChatUiState {
        return latestState.copy(
            panelOpen = false,
            panelMode = PairChatToolPanelMode.ROOT,
            toolBusy = true,
            pelvaniaCard = null,
            infoMessage = null,
            errorMessage = null
        )
    }
}
