/*
 * Moves the handbook forward by one leaf. While a later leaf exists, it opens the next one. From
 * the last leaf, it switches to the CUSTOM page if that page is visible and raises the journal
 * entry request counter.
 */
package com.pelvania.mobile.handbook

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class LeafPageAdvance(
    private val boundedLeafIndex: Int,
    private val notebookPages: List<NotebookRenderedPage>,
    private val viewModel: RelationshipHandbookViewModel,
    private val currentLeafKey: MutableState<String>,
    private val uiState: State<RelationshipHandbookUiState>,
    private val journalEntryRequest: MutableIntState
) : () -> Unit {
    override fun invoke() {
        when {
            // With three pages, index 0 opens page 1 and index 1 opens page 2, but index 2 falls
            // through to the CUSTOM check.
            boundedLeafIndex < notebookPages.lastIndex -> RelationshipHandbookLeafNavigator.openLeafPage(
                pages = notebookPages,
                viewModel = viewModel,
                currentLeafKey = currentLeafKey,
                state = uiState,
                page = boundedLeafIndex + 1
            )

            // If CUSTOM is not visible on the last leaf, invoking does nothing.
            uiState.value.visiblePages.contains(RelationshipHandbookPageKey.CUSTOM) -> {
                viewModel.selectPage(RelationshipHandbookPageKey.CUSTOM)
                // A counter is incremented rather than a flag set, so each advance counts as a new
                // request even if earlier ones were never reset.
                journalEntryRequest.intValue = journalEntryRequest.intValue + 1
            }
        }
    }
}
