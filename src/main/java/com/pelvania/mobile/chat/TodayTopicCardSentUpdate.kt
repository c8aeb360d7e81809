/*
 * Closes the panel and clears errorMessage; runPelvaniaCommandTodayTopic applies it once the card
 * message is committed.
 */
package com.pelvania.mobile.chat

internal object TodayTopicCardSentUpdate : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return latestState.copy(
            panelOpen = false,
            errorMessage = null
        )
    }
}
