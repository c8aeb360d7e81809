package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

/**
 * The account id is fixed at construction; the holders are passed as they are, so
 * updateEditingTextElement reads and writes live editor state on every call.
 */
internal class TextElementUpdater(
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val repository: SharedJournalRepository,
    private val currentAccountId: String,
    private val onRecentTextStyleChanged: (JournalRecentTextStyle) -> Unit,
    private val editingTextElement: MutableState<PageElement.TextElement?>,
    private val currentPage: MutableState<JournalPage?>,
    private val hasUnsavedLocalChanges: MutableState<Boolean>
) : (PageElement.TextElement) -> Unit {
    override fun invoke(element: PageElement.TextElement) {
        updateEditingTextElement(
            onLocalPageChanged,
            repository,
            currentAccountId,
            onRecentTextStyleChanged,
            editingTextElement,
            currentPage,
            hasUnsavedLocalChanges,
            element
        )
    }
}
