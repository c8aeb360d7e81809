/*
 * Optimistically shows a pending decision wheel message: the item is merged into the items through
 * the view model's optimisticMessageMerger, the tool panel closes back to ROOT, the local
 * animation key is recorded, and both messages are cleared.
 */
package com.pelvania.mobile.chat

internal class CreateDecisionWheelPendingUpdate(
    private val threadId: String,
    private val viewModel: ChatViewModel,
    private val pendingItem: ChatMessageItem,
    private val localAnimationKey: String
) : (ChatUiState) -> ChatUiState {
    override fun invoke(state: ChatUiState): ChatUiState {
        // Only the state's id is trimmed, so threadId must already be trimmed or the update is
        // skipped.
        val isSameThread = state.threadId.trim() == threadId
        if (!isSameThread) return state
        return state.copy(
            items = viewModel.optimisticMessageMerger.merge(state.items, listOf(pendingItem)),
            panelOpen = false,
            panelMode = PairChatToolPanelMode.ROOT,
            decisionWheelLocalAnimationKeys = state.decisionWheelLocalAnimationKeys + localAnimationKey,
            infoMessage = null,
            errorMessage = null
        )
    }
}
