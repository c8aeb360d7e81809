/*
 * Clears toolBusy and shows a fixed error text, leaving other fields unchanged.
 */
package com.pelvania.mobile.chat

internal object ChatNotReadyMessage : Function1<ChatUiState, ChatUiState> {
    override fun invoke(current: ChatUiState): ChatUiState =
        current.copy(
            toolBusy = false,
            errorMessage = "当前聊天还没准备好，请稍后再试。",
        )
}
