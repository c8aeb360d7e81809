/*
 * Wraps a call to sendSelectedElementToBack in a no-argument function object, forwarding the same
 * nine inputs that the bring-to-front action takes, in the same order.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class EditScreenSendSelectedElementToBackAction(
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
        // Passing state holders rather than their values lets the call see the current page,
        // histories and selection as they stand when invoked.
        sendSelectedElementToBack(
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
