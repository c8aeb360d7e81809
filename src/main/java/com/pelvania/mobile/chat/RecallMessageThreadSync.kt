/*
 * Copies a committed thread's id and items into the UI state and clears the error.
 */
package com.pelvania.mobile.chat

internal val RecallMessageThreadSync: (ChatUiState, ChatThreadState) -> ChatUiState = { latestState, committedState ->
    latestState.copy(
        threadId = committedState.threadId,
        items = committedState.items,
        errorMessage = null,
    )
}
