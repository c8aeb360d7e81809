/*
 * Turns a finished text draft into a single callback that first stores the draft through
 * updateEditingTextElement and then finalises editing through commitTextEditing. Both calls share
 * the same state holders, so the second works on whatever the first left in them.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * The first seven fields are exactly the arguments updateEditingTextElement receives. Every field
 * except onRecentTextStyleChanged goes to commitTextEditing.
 */
internal class TextElementDraftCommitter(
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val repository: SharedJournalRepository,
    private val currentAccountId: String,
    private val onRecentTextStyleChanged: (JournalRecentTextStyle) -> Unit,
    private val editingTextElementState: MutableState<PageElement.TextElement?>,
    private val currentPageState: MutableState<JournalPage>,
    private val hasUnsavedLocalChangesState: MutableState<Boolean>,
    private val textCursorRequestState: MutableState<JournalTextCursorRequest?>,
    private val undoHistoryState: MutableState<List<JournalPage>>,
    private val redoHistoryState: MutableState<List<JournalPage>>,
    private val selectedElementIdState: MutableState<String?>,
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val surfaceActiveState: State<Boolean>,
    private val scope: CoroutineScope,
    private val latestSurfaceActive: () -> Boolean,
    private val snackbarHostState: SnackbarHostState,
) : (PageElement.TextElement) -> Unit {
    override fun invoke(draft: PageElement.TextElement) {
        updateEditingTextElement(
            onLocalPageChanged = onLocalPageChanged,
            repository = repository,
            currentAccountId = currentAccountId,
            onRecentTextStyleChanged = onRecentTextStyleChanged,
            editingTextElementState = editingTextElementState,
            currentPageState = currentPageState,
            hasUnsavedLocalChangesState = hasUnsavedLocalChangesState,
            textElement = draft,
        )
        // Order matters here: commitTextEditing receives no draft argument, so the draft can reach
        // it only through what updateEditingTextElement has just written into the shared states,
        // which is why the update runs first. The editorLifecycle field is passed under the
        // parameter name editorLifecycleToken.
        commitTextEditing(
            currentAccountId = currentAccountId,
            onLocalPageChanged = onLocalPageChanged,
            editingTextElementState = editingTextElementState,
            currentPageState = currentPageState,
            textCursorRequestState = textCursorRequestState,
            undoHistoryState = undoHistoryState,
            redoHistoryState = redoHistoryState,
            hasUnsavedLocalChangesState = hasUnsavedLocalChangesState,
            repository = repository,
            selectedElementIdState = selectedElementIdState,
            editorLifecycleToken = editorLifecycle,
            surfaceActiveState = surfaceActiveState,
            scope = scope,
            latestSurfaceActive = latestSurfaceActive,
            snackbarHostState = snackbarHostState,
        )
    }
}
