/*
 * Copies the chat UI state with only panelOpen set to false, leaving errorMessage untouched.
 */
package com.pelvania.mobile.chat

internal object TodayTopicFailedResetUpdate : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return latestState.copy(
            panelOpen = false
        )
    }
}
