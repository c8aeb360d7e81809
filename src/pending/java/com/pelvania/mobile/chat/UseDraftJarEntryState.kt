package com.pelvania.mobile.chat

private class UseDraftJarEntryState(
    private val entry: PairChatDraftJarEntry,
    private val consumed: PairChatDraftJarConsumeResult
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        // Overwrites any existing draft with the entry text. The notice tells the user it was
        // placed, not sent.
        return latestState.copy(
            draft = entry.text,
            draftJar = consumed.entries,
            expandedDraftJarEntryId = null,
            panelMode = PairChatToolPanelMode.ROOT,
            emojiPickerExpanded = false,
            slashPreviewNotice = "已放进输入框，还没有替你发出。",
            errorMessage = null
        )
    }
}
