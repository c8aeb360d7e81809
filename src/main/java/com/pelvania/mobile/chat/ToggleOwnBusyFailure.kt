/*
 * Reduces chat state after a failed busy toggle by setting an error message from the exception,
 * with a fixed fallback, and leaving other fields unchanged.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class ToggleOwnBusyFailure(
    private val error: Exception
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return latestState.copy(
            errorMessage = releaseUiFailureMessage(
                error,
                "当前无法更新勿扰状态，请稍后再试。"
            )
        )
    }
}
