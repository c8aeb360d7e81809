/*
 * Marks the topic card tool as busy and clears both the info and the error message.
 */
package com.pelvania.mobile.chat

internal val TopicCardLoadingUpdate: (ChatUiState) -> ChatUiState = { latestState ->
    latestState.copy(toolBusy = true, infoMessage = null, errorMessage = null)
}
