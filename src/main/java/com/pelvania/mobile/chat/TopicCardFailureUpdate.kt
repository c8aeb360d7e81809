/*
 * Reducer that ends the topic card busy state and shows a failure message, using the fixed
 * fallback text.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class TopicCardFailureUpdate(
    private val error: Exception,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState =
        latestState.copy(
            toolBusy = false,
            errorMessage = releaseUiFailureMessage(error, "当前无法刷新话题卡，请稍后再试。"),
        )
}
