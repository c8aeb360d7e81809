package com.pelvania.mobile.chat

/** Marks the skill as busy and clears the notice and error. */
internal data object ChatViewModelBeginBusy : (ChatUiState) -> ChatUiState {
    /**
     * Starting work clears the stale notice and error so they don't linger.
     */
    override fun invoke(latestState: ChatUiState): ChatUiState =
        latestState.copy(toolBusy = true, infoMessage = null, errorMessage = null)
}
