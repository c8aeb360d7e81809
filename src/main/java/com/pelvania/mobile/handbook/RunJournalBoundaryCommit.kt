/*
 * Runs a journal boundary commit and, if it succeeds on the active surface, applies the pending
 * page selection. The in-flight flag is cleared however the commit ends.
 */
package com.pelvania.mobile.handbook

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException

internal suspend fun runJournalBoundaryCommit(
    boundary: suspend () -> Unit,
    isActiveSurface: Boolean,
    viewModel: RelationshipHandbookViewModel,
    pageKey: RelationshipHandbookPageKey,
    notebookPages: List<NotebookRenderedPage>,
    journalEntryRequest: MutableIntState,
    currentLeafKey: MutableState<String>,
    uiState: State<RelationshipHandbookUiState>,
    journalBoundaryCommitInFlight: MutableState<Boolean>
) {
    try {
        boundary()
        // On an inactive surface the commit still runs, but the page does not change.
        if (isActiveSurface) {
            applyPageSelection(
                viewModel = viewModel,
                pageKey = pageKey,
                notebookPages = notebookPages,
                journalEntryRequest = journalEntryRequest,
                currentLeafKey = currentLeafKey,
                uiState = uiState
            )
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of treating it as a failed
        // commit.
        throw error
    } catch (_: Exception) {
        // A failed commit leaves the current page selected.
    } finally {
        // Clearing the flag in finally, including on failure or cancellation, lets a later
        // selection start a new commit.
        journalBoundaryCommitInFlight.value = false
    }
}
