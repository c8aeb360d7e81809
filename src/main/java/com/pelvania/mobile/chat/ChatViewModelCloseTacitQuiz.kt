package com.pelvania.mobile.chat

/** Clears the local tacit quiz card. */
internal data object ChatViewModelCloseTacitQuiz : (ChatUiState) -> ChatUiState {
    /**
     * Only the quiz prompt is cleared; notice and error are kept.
     */
    override fun invoke(latestState: ChatUiState): ChatUiState =
        latestState.copy(tacitQuiz = null)
}
