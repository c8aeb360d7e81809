/*
 * Sets toolBusy on a copy, leaving all other state unchanged.
 */
package com.pelvania.mobile.chat

internal object ChatBusyFlagOn : Function1<ChatUiState, ChatUiState> {
    override fun invoke(current: ChatUiState): ChatUiState =
        current.copy(toolBusy = true)
}
