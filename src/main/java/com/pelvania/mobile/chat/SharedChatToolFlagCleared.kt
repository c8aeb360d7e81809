/*
 * Success update after a shared tool. It clears toolBusy and any error message.
 */
package com.pelvania.mobile.chat

internal object SharedChatToolFlagCleared : Function1<ChatUiState, ChatUiState> {
    override fun invoke(current: ChatUiState): ChatUiState =
        current.copy(
            toolBusy = false,
            errorMessage = null,
        )
}
