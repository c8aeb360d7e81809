/*
 * Bundles the editor's page, history, persistence, snackbar and text-editing state into a
 * single-argument callback, so a caller supplies only the element whose transform is committed.
 * Each call forwards every captured value, plus that element, to commitElementTransform, which
 * does all the work; this class holds no logic or state of its own. The fields are MutableState
 * holders rather than snapshots, so any writes made during the commit land in the holders the
 * constructor received.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class ElementTransformCommitter(
    private val accountId: String,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val transformBaselinePage: MutableState<JournalPage?>,
    private val currentPage: MutableState<JournalPage>,
    private val hasUnsavedLocalChanges: MutableState<Boolean>,
    private val undoHistory: MutableState<List<JournalPage>>,
    private val redoHistory: MutableState<List<JournalPage>>,
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val repository: SharedJournalRepository,
    private val surfaceActiveState: State<Boolean>,
    private val scope: CoroutineScope,
    private val latestSurfaceActive: JournalArbitrationLatestSurfaceActive,
    private val snackbarHostState: SnackbarHostState,
    private val editingTextElement: MutableState<PageElement.TextElement?>,
    private val onRecentTextStyleChanged: (JournalRecentTextStyle) -> Unit
) : (PageElement?) -> Unit {
    /**
     * A null committed element is passed on as it is, and commitElementTransform decides how to
     * treat it.
     */
    override fun invoke(committed: PageElement?) {
        commitElementTransform(
            accountId = accountId,
            onLocalPageChanged = onLocalPageChanged,
            transformBaselinePage = transformBaselinePage,
            currentPage = currentPage,
            hasUnsavedLocalChanges = hasUnsavedLocalChanges,
            undoHistory = undoHistory,
            redoHistory = redoHistory,
            editorLifecycle = editorLifecycle,
            repository = repository,
            surfaceActiveState = surfaceActiveState,
            scope = scope,
            latestSurfaceActive = latestSurfaceActive,
            snackbarHostState = snackbarHostState,
            editingTextElement = editingTextElement,
            onRecentTextStyleChanged = onRecentTextStyleChanged,
            committed = committed
        )
    }
}
