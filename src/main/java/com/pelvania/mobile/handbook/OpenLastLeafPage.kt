/*
 * Callback that asks the leaf navigator to open the last page of the captured page list, using the
 * shared leaf key and UI state.
 */
package com.pelvania.mobile.handbook

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class OpenLastLeafPage(
    private val notebookPages: List<NotebookRenderedPage>,
    private val viewModel: RelationshipHandbookViewModel,
    private val currentLeafKey: MutableState<String>,
    private val state: State<RelationshipHandbookUiState>
) : (() -> Unit) {
    override fun invoke() {
        // For an empty list lastIndex is -1, so the coercion turns it into page 0; with five pages
        // it becomes page 4.
        RelationshipHandbookLeafNavigator.openLeafPage(
            pages = notebookPages,
            viewModel = viewModel,
            currentLeafKey = currentLeafKey,
            state = state,
            page = notebookPages.lastIndex.coerceAtLeast(0)
        )
    }
}
