package com.pelvania.mobile.chat

internal object RunPelvaniaCommandOpenRootPanelUpdate : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        // Drops any pending attachment or import action, clears both loading flags, and opens the
        // sheet on the ROOT panel.
        return latestState.copy(
            pendingPairAttachment = null,
            pendingDocumentImportAction = null,
            skillState = latestState.skillState.copy(
                isLoading = false
            ),
            isSkillSheetLoading = false,
            skillSheetPanelMode = PairChatToolPanelMode.ROOT,
            panelOpen = true,
            errorMessage = null
        )
    }
}
