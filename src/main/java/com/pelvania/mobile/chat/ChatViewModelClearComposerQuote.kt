package com.pelvania.mobile.chat

/** Detaches a pending quote together with the notice and error. Skips the state write when
 * nothing was quoted. */
internal data object ChatViewModelClearComposerQuote : (ChatUiState) -> ChatUiState {
    override fun invoke(state: ChatUiState): ChatUiState =
        if (state.composerQuote == null) {
            state
        } else {
            state.copy(composerQuote = null, infoMessage = null, errorMessage = null)
        }
}
