/*
 * Reduces chat state after an own busy toggle: it stores the toggled status, merges any refreshed
 * busy snapshot into the skill state, and clears the error.
 */
package com.pelvania.mobile.chat

internal class ToggleOwnBusyApplySnapshot(
    private val toggledBusyStatus: BusyStatusSummary?,
    private val refreshedBusySnapshot: BusyStatusSnapshot?
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        val skillState =
            latestState.skillState.copy(
                ownBusyStatus = toggledBusyStatus
            )
        // With no refreshed snapshot, only the toggled status changes.
        val nextSkillState = refreshedBusySnapshot
            ?.let { busySnapshot ->
                pairChatSkillUiStateWithBusySnapshot(skillState, busySnapshot)
            }
            ?: skillState
        return latestState.copy(
            skillState = nextSkillState,
            errorMessage = null
        )
    }
}
