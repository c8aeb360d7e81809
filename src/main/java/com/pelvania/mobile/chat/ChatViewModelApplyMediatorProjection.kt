package com.pelvania.mobile.chat

/** Publishes a mediator projection into the skill state and clears the error. */
internal class ChatViewModelApplyMediatorProjection(
    private val snapshot: PairChatMediatorProjection,
) : (ChatUiState) -> ChatUiState {
    /**
     * The projection is combined with the current skill state; publishing it drops any earlier
     * error.
     */
    override fun invoke(latestState: ChatUiState): ChatUiState =
        latestState.copy(
            skillState = pairChatSkillUiStateOf(snapshot, latestState.skillState),
            errorMessage = null,
        )
}
