/*
 * Packs the editor's selection, current-page, undo/redo history and unsaved-changes states into a
 * no-argument callback that hands them all by name to bringSelectedElementToFront. It keeps
 * references to the caller's MutableState objects, so anything that function writes is seen by
 * every other holder of the same states.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

/**
 * Implementing () -> Unit lets it stand wherever a plain click handler is expected; unlike the
 * save and brush-confirm actions it is given no CoroutineScope, Mutex or snackbar.
 */
internal class EmbeddedToolbarBringFrontAction(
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
        bringSelectedElementToFront(
            currentAccountId = currentAccountId,
            editingTextElementState = editingTextElementState,
            selectedElementIdState = selectedElementIdState,
            currentPageState = currentPageState,
            undoHistoryState = undoHistoryState,
            redoHistoryState = redoHistoryState,
            hasUnsavedLocalChangesState = hasUnsavedLocalChangesState,
            onLocalPageChanged = onLocalPageChanged,
            repository = repository
        )
    }
}
