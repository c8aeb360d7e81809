/*
 * Composable function object that draws one fixed notebook page with the given layout metrics and
 * text measurer, reading the current handbook UI state each time it runs.
 */
package com.pelvania.mobile.handbook

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextMeasurer

internal class NotebookPageContentComposable(
    private val currentLeafPage: NotebookRenderedPage,
    private val paperLayoutMetrics: PaperLayoutMetrics,
    private val textMeasurer: TextMeasurer,
    private val state: State<RelationshipHandbookUiState>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both arguments read state.value during composition, so a change in the UI state, such as
        // saving turning on, recomposes this content and disables its actions.
        NotebookRenderedPageContent(
            page = currentLeafPage,
            state = state.value,
            paperLayoutMetrics = paperLayoutMetrics,
            textMeasurer = textMeasurer,
            actionsEnabled = !state.value.saving
        )
    }
}
