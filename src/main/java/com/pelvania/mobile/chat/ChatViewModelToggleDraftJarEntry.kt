/*
 * Toggles the expanded draft jar entry. The id that is already expanded collapses to null, and any
 * other id replaces it, so at most one entry is open.
 */
package com.pelvania.mobile.chat

/** 展开或收起草稿罐条目，同时清除信息提示和错误提示。 */
class ChatViewModelToggleDraftJarEntry(
        private val normalizedEntryId: String,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return latestState.copy(
                expandedDraftJarEntryId =
                        if (latestState.expandedDraftJarEntryId == normalizedEntryId) null
                        else normalizedEntryId,
                infoMessage = null,
                errorMessage = null,
        )
    }
}
