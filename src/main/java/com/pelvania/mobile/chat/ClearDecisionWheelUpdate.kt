/*
 * Copies the chat UI state with only errorMessage cleared to null.
 */
package com.pelvania.mobile.chat

internal object ClearDecisionWheelUpdate : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState = latestState.copy(
        errorMessage = null
    )
}
