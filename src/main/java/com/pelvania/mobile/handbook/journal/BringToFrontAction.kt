/*
 * Wraps bringSelectedElementToFront as a no-argument callback by holding the account id, the
 * editor state holders, the change listener and the repository it needs. Each call passes the
 * MutableState holders themselves, not their values, so the function reads and writes the state as
 * it stands at that moment.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class BringToFrontAction(
    private val currentAccountId: String,
    private val editingTextElement: MutableState<PageElement.TextElement?>,
    private val selectedElementId: MutableState<String?>,
    private val currentPage: MutableState<JournalPage>,
    private val undoHistory: MutableState<List<JournalPage>>,
    private val redoHistory: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChanges: MutableState<Boolean>,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val repository: SharedJournalRepository
) : () -> Unit {
    /**
     * Arguments go in constructor order, and undoHistory and redoHistory share a type, so the
     * compiler would not catch the two being swapped.
     */
    override fun invoke() {
        bringSelectedElementToFront(
            currentAccountId,
            editingTextElement,
            selectedElementId,
            currentPage,
            undoHistory,
            redoHistory,
            hasUnsavedLocalChanges,
            onLocalPageChanged,
            repository
        )
    }
}
