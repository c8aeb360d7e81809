package com.pelvania.mobile.chat

/** Collapses the pair-chat tool sheet back to its root mode. */
internal data object ChatViewModelCloseToolPanels : (ChatUiState) -> ChatUiState {
    /**
     * All three fields reset together, so a closed sheet keeps no item or mode.
     */
    override fun invoke(state: ChatUiState): ChatUiState =
        state.copy(
            panelOpen = false,
            panelMode = PairChatToolPanelMode.ROOT,
        )
}
