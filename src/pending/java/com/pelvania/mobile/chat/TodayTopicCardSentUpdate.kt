package com.pelvania.mobile.chat

internal object TodayTopicCardSentUpdate : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        // Clears the error, since the card message was already committed locally.
        return latestState.copy(
            isSkillSheetOpen = false,
            pendingPairAttachment = null,
            errorMessage = null
        )
    }
}
