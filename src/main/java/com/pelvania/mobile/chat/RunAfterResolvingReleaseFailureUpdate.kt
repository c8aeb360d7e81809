/*
 * Copies the chat UI state with the panel closed and errorMessage from releaseUiFailureMessage,
 * using the exception and the caller's failure message as fallback.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class RunAfterResolvingReleaseFailureUpdate(
    private val error: Exception,
    private val failureMessage: String
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return latestState.copy(
            panelOpen = false,
            errorMessage = releaseUiFailureMessage(
                error = error,
                fallback = failureMessage
            )
        )
    }
}
