/*
 * Wraps a call to editScreenBeginTextEditing in an object that is itself a no-argument function,
 * so the call can be handed to UI code as a plain callback. The object holds the editor's shared
 * state holders, such as the page, the undo and redo lists, the selection and the brush flags,
 * together with the repository, scope and snackbar host. Each invocation passes all of them on
 * unchanged.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing () -> Unit lets an instance stand wherever a lambda is expected. Plain values such
 * as currentAccountId and recentTextStyle are fixed when the object is built. For the MutableState
 * parameters, the object keeps the holders themselves rather than copies of their current values.
 */
internal class BeginTextEditingAction(
    private val recentTextStyle: JournalRecentTextStyle,
    private val currentAccountId: String,
    private val editingTextElement: MutableState<PageElement.TextElement?>,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val currentPage: MutableState<JournalPage>,
    private val textCursorRequest: MutableState<JournalTextCursorRequest?>,
    private val undoHistory: MutableState<List<JournalPage>>,
    private val redoHistory: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChanges: MutableState<Boolean>,
    private val repository: SharedJournalRepository?,
    private val selectedElementId: MutableState<String?>,
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val surfaceActiveState: State<Boolean>,
    private val scope: CoroutineScope,
    private val latestSurfaceActive: () -> Boolean,
    private val snackbarHostState: SnackbarHostState,
    private val activeEditorToolName: MutableState<String?>,
    private val brushSessionGeneration: MutableState<Long>,
    private val brushConfirmationPending: MutableState<Boolean>,
    private val brushBackPending: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Forwards all twenty constructor parameters by name, with no checks or defaults. This
        // includes repository, which is nullable here and is passed on as is, even when it is
        // null.
        editScreenBeginTextEditing(
            recentTextStyle = recentTextStyle,
            currentAccountId = currentAccountId,
            editingTextElement = editingTextElement,
            onLocalPageChanged = onLocalPageChanged,
            currentPage = currentPage,
            textCursorRequest = textCursorRequest,
            undoHistory = undoHistory,
            redoHistory = redoHistory,
            hasUnsavedLocalChanges = hasUnsavedLocalChanges,
            repository = repository,
            selectedElementId = selectedElementId,
            editorLifecycle = editorLifecycle,
            surfaceActiveState = surfaceActiveState,
            scope = scope,
            latestSurfaceActive = latestSurfaceActive,
            snackbarHostState = snackbarHostState,
            activeEditorToolName = activeEditorToolName,
            brushSessionGeneration = brushSessionGeneration,
            brushConfirmationPending = brushConfirmationPending,
            brushBackPending = brushBackPending,
        )
    }
}
