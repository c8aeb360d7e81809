/*
 * Handles page selection in the handbook. Leaving the CUSTOM page while a boundary committer is
 * registered runs that committer in a coroutine and applies the selection only afterwards. Every
 * other selection is applied at once. A shared in-flight flag stops a second commit from starting
 * until runJournalBoundaryCommit clears it. applyPageSelection selects the page in the view model,
 * then either opens the first leaf of the chosen section or, for CUSTOM, raises the journal entry
 * request counter.
 */
package com.pelvania.mobile.handbook

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RelationshipHandbookPageSelector(
    private val scope: CoroutineScope,
    private val journalBoundaryCommitter: MutableState<(suspend () -> Unit)?>,
    private val uiState: State<RelationshipHandbookUiState>,
    private val viewModel: RelationshipHandbookViewModel,
    private val notebookPages: List<NotebookRenderedPage>,
    private val journalEntryRequest: MutableIntState,
    private val currentLeafKey: MutableState<String>,
    private val journalBoundaryCommitInFlight: MutableState<Boolean>,
    private val isActiveSurface: Boolean
) : (RelationshipHandbookPageKey) -> Unit {
    override fun invoke(pageKey: RelationshipHandbookPageKey) {
        // The committer stays null when none is registered, or when the move is not from CUSTOM to
        // another page, for example CUSTOM to CUSTOM.
        val committer = journalBoundaryCommitter.value
            .takeIf {
                uiState.value.currentPage == RelationshipHandbookPageKey.CUSTOM &&
                    pageKey != RelationshipHandbookPageKey.CUSTOM
            }
        if (committer == null) {
            applyPageSelection(
                viewModel = viewModel,
                pageKey = pageKey,
                notebookPages = notebookPages,
                journalEntryRequest = journalEntryRequest,
                currentLeafKey = currentLeafKey,
                uiState = uiState
            )
            return
        }
        // Selections made while a commit runs are dropped rather than queued, so only the first
        // target page is applied.
        if (journalBoundaryCommitInFlight.value) return
        // The flag is set before launching so that a selection arriving before the coroutine
        // starts is also rejected.
        journalBoundaryCommitInFlight.value = true
        scope.launch {
            runJournalBoundaryCommit(
                boundary = committer,
                isActiveSurface = isActiveSurface,
                viewModel = viewModel,
                pageKey = pageKey,
                notebookPages = notebookPages,
                journalEntryRequest = journalEntryRequest,
                currentLeafKey = currentLeafKey,
                uiState = uiState,
                journalBoundaryCommitInFlight = journalBoundaryCommitInFlight
            )
        }
    }

}

internal fun applyPageSelection(
    viewModel: RelationshipHandbookViewModel,
    pageKey: RelationshipHandbookPageKey,
    notebookPages: List<NotebookRenderedPage>,
    journalEntryRequest: MutableIntState,
    currentLeafKey: MutableState<String>,
    uiState: State<RelationshipHandbookUiState>
) {
    viewModel.selectPage(pageKey)
    if (pageKey != RelationshipHandbookPageKey.CUSTOM) {
        // indexOfFirst gives -1 when no leaf belongs to the section, and page 0 is then opened
        // instead.
        val firstPage = notebookPages.indexOfFirst { it.section == pageKey }
        RelationshipHandbookLeafNavigator.openLeafPage(
            pages = notebookPages,
            viewModel = viewModel,
            currentLeafKey = currentLeafKey,
            state = uiState,
            page = firstPage.takeIf { it >= 0 } ?: 0
        )
    } else {
        // CUSTOM opens no leaf here; raising the counter is its only follow-up.
        journalEntryRequest.intValue = journalEntryRequest.intValue + 1
    }
}
