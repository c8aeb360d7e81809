/*
 * Turns updateEditingTextElement into a callback that takes the edited text element and passes it
 * last, after seven captured values. Unlike the reordering and delete actions, it captures no undo
 * or redo history and no selection id.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class TextElementUpdateCallback(
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val repository: SharedJournalRepository,
    private val currentAccountId: String,
    private val onRecentTextStyleChanged: (JournalRecentTextStyle) -> Unit,
    private val editingTextElement: MutableState<PageElement.TextElement?>,
    private val currentPage: MutableState<JournalPage>,
    private val hasUnsavedLocalChanges: MutableState<Boolean>
) : (PageElement.TextElement) -> Unit {
    override fun invoke(updatedElement: PageElement.TextElement) {
        // Both listeners are forwarded without being called, so when they run is up to the callee.
        updateEditingTextElement(
            onLocalPageChanged,
            repository,
            currentAccountId,
            onRecentTextStyleChanged,
            editingTextElement,
            currentPage,
            hasUnsavedLocalChanges,
            updatedElement
        )
    }
}
