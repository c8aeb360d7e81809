package com.pelvania.mobile.chat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class ChatViewModelDeleteDraftJarEntry1(
    private val nextEntries: List<PairChatDraftJarEntry>,
    private val entryId: String
) : Lambda<ChatUiState>(1),
    Function1<ChatUiState, ChatUiState> {

    override fun invoke(
        latestState: ChatUiState
    ): ChatUiState {
        // The expanded entry collapses only if it is the deleted one. entryId is trimmed before
        // comparing, and a null id stays null.
        return latestState.copy(
            draftJarEntries = nextEntries,
            expandedDraftJarEntryId = latestState.expandedDraftJarEntryId
                .takeUnless { it == entryId.trim() },
            infoMessage = null,
            errorMessage = null
        )
    }
}
