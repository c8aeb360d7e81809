/*
 * Forwards each edited text element to updateEditingTextElement, together with the captured page
 * state, editing state, unsaved-change state, repository and callbacks, and does nothing else.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class TextElementUpdater(
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val repository: SharedJournalRepository,
    private val currentAccountId: String,
    private val onRecentTextStyleChanged: (JournalRecentTextStyle) -> Unit,
    private val editingTextElementState: MutableState<PageElement.TextElement?>,
    private val currentPageState: MutableState<JournalPage>,
    private val hasUnsavedLocalChangesState: MutableState<Boolean>,
) : (PageElement.TextElement) -> Unit {
    override fun invoke(textElement: PageElement.TextElement) {
        // This is the same call, with the same arguments, that TextElementDraftCommitter makes
        // before it commits; this class never calls commitTextEditing.
        updateEditingTextElement(
            onLocalPageChanged = onLocalPageChanged,
            repository = repository,
            currentAccountId = currentAccountId,
            onRecentTextStyleChanged = onRecentTextStyleChanged,
            editingTextElementState = editingTextElementState,
            currentPageState = currentPageState,
            hasUnsavedLocalChangesState = hasUnsavedLocalChangesState,
            textElement = textElement,
        )
    }
}
