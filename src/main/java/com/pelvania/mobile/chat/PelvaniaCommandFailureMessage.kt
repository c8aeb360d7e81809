/*
 * Clears toolBusy and sets errorMessage from releaseUiFailureMessage, using the caught error and a
 * fixed fallback text. Other fields stay as they were.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class PelvaniaCommandFailureMessage(
    private val error: Exception,
) : Function1<ChatUiState, ChatUiState> {
    override fun invoke(current: ChatUiState): ChatUiState =
        current.copy(
            toolBusy = false,
            errorMessage = releaseUiFailureMessage(
                error,
                "当前无法连接聆伴，请稍后再试。",
            ),
        )
}
