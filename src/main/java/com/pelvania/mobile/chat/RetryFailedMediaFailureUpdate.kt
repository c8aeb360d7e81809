/*
 * Copies the chat UI state after a failed attachment retry, setting sending from the given flag
 * and errorMessage from the exception via releaseUiFailureMessage with fixed fallback text.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class RetryFailedMediaFailureUpdate(
    private val stillSending: Boolean,
    private val error: Exception
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return latestState.copy(
            sending = stillSending,
            errorMessage = releaseUiFailureMessage(
                error = error,
                fallback = "当前无法重发附件，请稍后再试。"
            )
        )
    }
}
