/*
 * Reducer that shows a failed recall as an error message and leaves the rest of the state
 * unchanged.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class RecallMessageFailureUpdate(
    private val error: Exception,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState =
        latestState.copy(
            errorMessage = releaseUiFailureMessage(error, "当前无法撤回这条消息，请稍后再试。"),
        )
}
