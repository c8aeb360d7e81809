/*
 * Wraps a call to bringSelectedElementToFront in a no-argument function object, so an instance can
 * serve wherever a () -> Unit handler is expected.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class EditScreenBringSelectedElementToFrontAction(
    private val currentAccountId: String,
    private val editingTextElementState: MutableState<PageElement.TextElement?>,
    private val selectedElementIdState: MutableState<String?>,
    private val currentPageState: MutableState<JournalPage>,
    private val undoHistoryState: MutableState<List<JournalPage>>,
    private val redoHistoryState: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChangesState: MutableState<Boolean>,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val repository: SharedJournalRepository
) : () -> Unit {
    override fun invoke() {
        // Undo and redo histories share one type and are passed by position, so swapping them here
        // would still compile; keep this order matched to the function's parameters.
        bringSelectedElementToFront(
            currentAccountId,
            editingTextElementState,
            selectedElementIdState,
            currentPageState,
            undoHistoryState,
            redoHistoryState,
            hasUnsavedLocalChangesState,
            onLocalPageChanged,
            repository
        )
    }
}
