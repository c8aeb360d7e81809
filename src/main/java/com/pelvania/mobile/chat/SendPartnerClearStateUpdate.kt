/*
 * Stateless update that adopts the committed thread's id and items and clears the error, leaving
 * the sending flag unchanged.
 */
package com.pelvania.mobile.chat

internal object SendPartnerClearStateUpdate : (ChatUiState, ChatThreadState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
        latestState.copy(
            threadId = committedState.threadId,
            items = committedState.items,
            errorMessage = null,
        )
}
