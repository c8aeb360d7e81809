/*
 * Copies the chat UI state with the panel closed and any errorMessage cleared to null.
 */
package com.pelvania.mobile.chat

internal object TodayTopicFlagClearUpdate : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return latestState.copy(
            panelOpen = false,
            errorMessage = null
        )
    }
}
