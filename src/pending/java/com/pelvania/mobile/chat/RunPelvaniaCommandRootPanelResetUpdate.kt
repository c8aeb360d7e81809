package com.pelvania.mobile.chat

internal object RunPelvaniaCommandRootPanelResetUpdate : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        // Produces the same state as RunPelvaniaCommandOpenRootPanelUpdate: pending attachment and
        // import cleared, sheet open on ROOT.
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
