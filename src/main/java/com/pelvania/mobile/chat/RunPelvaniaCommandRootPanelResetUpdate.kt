/*
 * Copies the chat UI state so skillActionLoading and toolBusy are both false, the panel is open in
 * ROOT mode, and any error message is cleared.
 */
package com.pelvania.mobile.chat

internal object RunPelvaniaCommandRootPanelResetUpdate : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        // Produces the same state as RunPelvaniaCommandOpenRootPanelUpdate: sheet open on ROOT.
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
