/*
 * Callback that asks the leaf navigator to open the page one before the captured leaf index, using
 * the shared leaf key and UI state.
 */
package com.pelvania.mobile.handbook

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class OpenPreviousLeafPage(
    private val boundedLeafIndex: Int,
    private val notebookPages: List<NotebookRenderedPage>,
    private val viewModel: RelationshipHandbookViewModel,
    private val currentLeafKey: MutableState<String>,
    private val state: State<RelationshipHandbookUiState>
) : (() -> Unit) {
    override fun invoke() {
        // The index is not clamped here, so at leaf index 0 the requested page is -1, and at index
        // 3 it is page 2.
        RelationshipHandbookLeafNavigator.openLeafPage(
            pages = notebookPages,
            viewModel = viewModel,
            currentLeafKey = currentLeafKey,
            state = state,
            page = boundedLeafIndex - 1
        )
    }
}
