/*
 * Handles a draft jar transform rejected as too long: it restores the given entries and shows a
 * notice, leaving the composer untouched.
 */
package com.pelvania.mobile.chat

private class TransformDraftJarEntryTooLong(
    private val currentEntries: List<PairChatDraftJarEntry>
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return latestState.copy(
            draftJarEntries = currentEntries,
            infoMessage = "内容过长，暂时不能转换。",
            errorMessage = null
        )
    }
}
