/*
 * Draws the bottom of the journal editor as a column. It shows a progress bar while saving,
 * copying media or exporting, then an export cancel button, then the page pager, then a divider.
 * The class receives the editor's shared state holders, its locks (brushCommitGateMutex,
 * persistenceMutex) and its callbacks. Most of these it only relays into the previous-page and
 * next-page handlers it builds for the pager. It reads only a few of them itself, to decide what
 * to show and which pager buttons are enabled. Because those reads happen inside the composable
 * invoke, a change to any of those states makes the footer recompose.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelvania.mobile.handbook.NotebookPagerFooter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

// Editor footer: save/export progress, export cancel button, page pager and divider.
internal class EditScreenFooterContent(
    private val exportProgress: MutableState<Float>,
    private val exportState: MutableState<JournalExportState>,
    private val exportJob: MutableState<Job?>,
    private val pageIndex: Int,
    private val totalPages: Int,
    private val canGoPrevious: Boolean,
    private val actionPolicy: JournalEditorActionPolicy,
    private val hasStoredNextPage: Boolean,
    private val currentPageHasContent: Boolean,
    private val saving: MutableState<Boolean>,
    private val copyingMedia: MutableState<Boolean>,
    private val exporting: MutableState<Boolean>,
    private val brushCommitCount: MutableIntState,
    private val scope: CoroutineScope,
    private val latestSurfaceActive: EditScreenLatestSurfaceActive,
    private val brushCommitGateMutex: Mutex,
    private val deletingPage: MutableState<Boolean>,
    private val currentAccountId: String,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val editingTextElement: MutableState<PageElement.TextElement?>,
    private val currentPage: MutableState<JournalPage>,
    private val textCursorRequest: MutableState<JournalTextCursorRequest?>,
    private val undoHistory: MutableState<List<JournalPage>>,
    private val redoHistory: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChanges: MutableState<Boolean>,
    private val repository: SharedJournalRepository,
    private val selectedElementId: MutableState<String?>,
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val surfaceActiveState: State<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val activeEditorToolName: MutableState<String?>,
    private val nextSaveOperationId: MutableState<Long>,
    private val activeSaveOperationId: MutableState<Long?>,
    private val onPreviousPage: suspend () -> Unit,
    private val persistedPage: MutableState<JournalPage>,
    private val persistenceMutex: Mutex,
    private val onSaved: (JournalPage) -> Unit,
    private val onNextPage: suspend (JournalPage) -> Unit,
) {
    // invoke is composable, so an instance is called like a composable function from the editor
    // screen.
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The bar appears if any one of the three flags is set. For example, saving alone
            // gives the indeterminate bar, while exporting gives the fraction-driven bar, whatever
            // the other two flags are.
            if (saving.value || copyingMedia.value || exporting.value) {
                if (exporting.value) {
                    // The progress value comes from ExportProgressFraction, which is built over
                    // the exportProgress holder rather than over a value read at this point.
                    LinearProgressIndicator(
                        progress = ExportProgressFraction(exportProgress),
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    // Saving and copying media track no fraction, so they get an indeterminate
                    // bar.
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
            // The cancel button is shown only during export and is aligned to the end of the
            // column. Its enabled state is derived separately from exportState, so it can be
            // visible but disabled.
            if (exporting.value) {
                TextButton(
                    onClick = CancelExportAction(exportState, exportJob),
                    modifier = Modifier.align(Alignment.End),
                    enabled = canCancelJournalExport(exportState.value),
                ) {
                    // The label is built from exportState and invoked with the button content's
                    // RowScope receiver.
                    CancelExportButtonLabel(exportState)(this)
                }
            }
            // Both pager buttons also require actionPolicy.canNavigate and a brushCommitCount of
            // zero. With one brush commit in flight (count 1), both are disabled. Next
            // additionally needs either a stored next page or content on the current page, so an
            // empty last page cannot advance. The handlers get the raw canGoPrevious and
            // hasStoredNextPage flags, plus the brush counter and gate mutex, rather than the
            // combined enablement. The two handlers take the same arguments except for that flag
            // and the final callback: onPreviousPage takes no argument, while onNextPage receives
            // a JournalPage.
            NotebookPagerFooter(
                pageIndex = pageIndex,
                totalPages = totalPages,
                canGoPrevious = canGoPrevious &&
                    actionPolicy.canNavigate &&
                    brushCommitCount.intValue == 0,
                canGoNext = (hasStoredNextPage || currentPageHasContent) &&
                    actionPolicy.canNavigate &&
                    brushCommitCount.intValue == 0,
                onPrevious = EditScreenGoToPreviousPage(
                    scope, canGoPrevious, brushCommitCount, latestSurfaceActive, brushCommitGateMutex, deletingPage,
                    copyingMedia, exporting, currentAccountId, onLocalPageChanged, editingTextElement, currentPage,
                    textCursorRequest, undoHistory, redoHistory, hasUnsavedLocalChanges, repository, selectedElementId,
                    editorLifecycle, surfaceActiveState, snackbarHostState, activeEditorToolName, saving,
                    nextSaveOperationId, activeSaveOperationId, onPreviousPage, persistedPage, persistenceMutex, onSaved,
                ),
                onNext = EditScreenGoToNextPage(
                    scope, hasStoredNextPage, brushCommitCount, latestSurfaceActive, brushCommitGateMutex, deletingPage,
                    copyingMedia, exporting, currentAccountId, onLocalPageChanged, editingTextElement, currentPage,
                    textCursorRequest, undoHistory, redoHistory, hasUnsavedLocalChanges, repository, selectedElementId,
                    editorLifecycle, surfaceActiveState, snackbarHostState, activeEditorToolName, saving,
                    nextSaveOperationId, activeSaveOperationId, onNextPage, persistedPage, persistenceMutex, onSaved,
                ),
            )
            // Uses the theme's outlineVariant colour at 72 percent alpha, so the divider follows
            // the current colour scheme.
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.72f),
            )
        }
    }
}
