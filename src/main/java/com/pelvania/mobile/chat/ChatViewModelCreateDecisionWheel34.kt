/*
 * Returns the latest chat state with its error message cleared and everything else unchanged.
 */
package com.pelvania.mobile.chat


internal object ChatViewModelCreateDecisionWheel34 : (ChatUiState) -> ChatUiState {

    override fun invoke(
        latestState: ChatUiState
    ): ChatUiState {
        return latestState.copy(
            errorMessage = null
        )
    }
}
