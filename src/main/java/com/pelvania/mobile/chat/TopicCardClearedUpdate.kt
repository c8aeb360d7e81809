/*
 * Reducer that ends the topic card busy state and clears any error.
 */
package com.pelvania.mobile.chat

internal val TopicCardClearedUpdate: (ChatUiState) -> ChatUiState = { latestState ->
    latestState.copy(toolBusy = false, errorMessage = null)
}
