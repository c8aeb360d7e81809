/*
 * Failure update for shared chat tools. It clears toolBusy and sets errorMessage through
 * releaseUiFailureMessage, using the caught error and a fixed fallback text.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class SharedChatToolFailureMessage(
    private val error: Exception,
) : Function1<ChatUiState, ChatUiState> {
    override fun invoke(current: ChatUiState): ChatUiState =
        current.copy(
            toolBusy = false,
            errorMessage = releaseUiFailureMessage(
                error,
                "当前无法发起这个双人工具，请稍后再试。",
            ),
        )
}
