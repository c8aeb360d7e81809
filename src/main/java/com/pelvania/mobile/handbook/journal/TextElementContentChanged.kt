/*
 * Turns each text change into a page edit. A copy of the current page with a new title and draft
 * owner is handed to updateCurrentPage, together with the undo and redo stacks, the
 * unsaved-changes flag, the change listener and the repository.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class TextElementContentChanged(
    private val accountId: String,
    private val currentPage: MutableState<JournalPage>,
    private val undoHistory: MutableState<List<JournalPage>>,
    private val redoHistory: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChanges: MutableState<Boolean>,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val repository: SharedJournalRepository
) : (String) -> Unit {
    override fun invoke(text: String) {
        // Stores at most 20 characters and records the editing account.
        updateCurrentPage(
            page = currentPage,
            undoHistory = undoHistory,
            redoHistory = redoHistory,
            hasUnsavedLocalChanges = hasUnsavedLocalChanges,
            onLocalPageChanged = onLocalPageChanged,
            repository = repository,
            accountId = accountId,
            newPage = currentPage.value.copy(
                title = text.take(20),
                pageMetadataDraftOwnerAccountId = accountId.trim()
            )
        )
    }
}
