package com.pelvania.mobile.chat

/** Applies a busy-status snapshot to the skill state and clears the error. */
internal class ChatViewModelApplyBusySnapshot(
    private val snapshot: BusyStatusSnapshot,
) : (ChatUiState) -> ChatUiState {
    /**
     * Only skillState and error change; every other field of the given state is kept.
     */
    override fun invoke(latestState: ChatUiState): ChatUiState =
        latestState.copy(
            skillState = pairChatSkillUiStateWithBusySnapshot(latestState.skillState, snapshot),
            errorMessage = null,
        )
}
