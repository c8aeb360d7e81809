/*
 * Acts as a compare-and-set: the new prompt replaces the pending one only if it still equals the
 * prompt the caller read, otherwise the state is returned unchanged.
 */
package com.pelvania.mobile.chat

internal class ConfirmBusyPromptUpdate(
    private val currentPrompt: PendingBusyPrompt,
    private val prompt: PendingBusyPrompt
) : (ChatUiState) -> ChatUiState {
    override fun invoke(state: ChatUiState): ChatUiState = if (state.skillState.pendingBusyPrompt == currentPrompt) {
        state.copy(
            skillState = state.skillState.copy(pendingBusyPrompt = prompt),
            errorMessage = null
        )
    } else {
        state
    }
}
