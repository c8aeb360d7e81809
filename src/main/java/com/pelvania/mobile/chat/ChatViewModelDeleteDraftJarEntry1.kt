/*
 * Applies an entry list that was already computed after a draft jar deletion and clears both
 * messages.
 */
package com.pelvania.mobile.chat


internal class ChatViewModelDeleteDraftJarEntry1(
    private val nextEntries: List<PairChatDraftJarEntry>,
    private val entryId: String
) : (ChatUiState) -> ChatUiState {

    override fun invoke(
        latestState: ChatUiState
    ): ChatUiState {
        return latestState.copy(
            draftJarEntries = nextEntries,
            expandedDraftJarEntryId = latestState.expandedDraftJarEntryId
                .takeUnless { it == entryId.trim() },
            infoMessage = null,
            errorMessage = null
        )
    }
}
