/*
 * Puts a chosen draft jar entry's text into the composer without sending it and takes the entries
 * left by the consume result. It then collapses the expanded entry, returns the panel to root and
 * shows a notice.
 */
package com.pelvania.mobile.chat

private class UseDraftJarEntryState(
    private val entry: PairChatDraftJarEntry,
    private val consumed: PairChatDraftJarConsumeResult
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return latestState.copy(
            composerText = entry.text,
            draftJarEntries = consumed.entries,
            expandedDraftJarEntryId = null,
            panelMode = PairChatToolPanelMode.ROOT,
            infoMessage = "已放进输入框，还没有替你发出。",
            errorMessage = null
        )
    }
}
