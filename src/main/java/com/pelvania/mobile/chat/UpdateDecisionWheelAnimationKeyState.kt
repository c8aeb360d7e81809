package com.pelvania.mobile.chat

internal class UpdateDecisionWheelAnimationKeyState(
    private val threadId: String,
    private val key: String
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        // Ignore the update once the state has moved on to another thread.
        if (latestState.threadId.trim() != threadId.trim()) {
            // Ids are compared after trimming, so whitespace alone never drops an update.
            return latestState
        }
        // Earlier keys are kept and this one is added.
        return latestState.copy(
            decisionWheelAnimationKeys = latestState.decisionWheelAnimationKeys + key
        )
    }
}
