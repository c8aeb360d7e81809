/*
 * Closes the panel and keeps errorMessage; runPelvaniaCommandTodayTopic applies it after marking
 * the card failed.
 */
package com.pelvania.mobile.chat

internal object TodayTopicFailedUpdate : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return latestState.copy(
            panelOpen = false
        )
    }
}
