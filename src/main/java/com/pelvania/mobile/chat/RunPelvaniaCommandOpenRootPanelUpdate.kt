package com.pelvania.mobile.chat

internal object RunPelvaniaCommandOpenRootPanelUpdate : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        // Clears both loading flags and opens the sheet on the ROOT panel.
        return latestState.copy(
            skillState = latestState.skillState.copy(
                skillActionLoading = false
            ),
            toolBusy = false,
            panelMode = PairChatToolPanelMode.ROOT,
            panelOpen = true,
            errorMessage = null
        )
    }
}
