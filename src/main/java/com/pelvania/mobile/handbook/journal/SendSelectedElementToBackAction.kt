/*
 * Binds sendSelectedElementToBack to the page, selection, edit and history state so it can be
 * passed around as a parameterless callback; it takes no brush or snackbar state.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class SendSelectedElementToBackAction(
    private val currentAccountId: String,
    private val editingTextElement: MutableState<PageElement.TextElement?>,
    private val selectedElementId: MutableState<String?>,
    private val currentPage: MutableState<JournalPage>,
    private val undoHistory: MutableState<List<JournalPage>>,
    private val redoHistory: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChanges: MutableState<Boolean>,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val repository: SharedJournalRepository,
) : () -> Unit {
    /**
     * selectedElementId is passed as its holder, so the callee reads the selection as it stands at
     * invoke time, not when this instance was built.
     */
    override fun invoke() {
        sendSelectedElementToBack(
            currentAccountId,
            editingTextElement,
            selectedElementId,
            currentPage,
            undoHistory,
            redoHistory,
            hasUnsavedLocalChanges,
            onLocalPageChanged,
            repository,
        )
    }
}
