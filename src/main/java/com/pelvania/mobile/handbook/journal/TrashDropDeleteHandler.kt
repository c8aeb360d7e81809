/*
 * Wraps deleteElementOnTrashDrop as a callback that takes an element id, with the editor's state
 * holders, keyboard controller, repository, scope and snackbar host captured at construction. The
 * class itself does no lookup or deletion; every effect comes from the called function.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

/**
 * Takes the same fields as ElementGestureTargetPreparer except formatModeActive, so the same
 * editor states can be passed to both. keyboardController may be null and is passed on unchanged.
 */
internal class TrashDropDeleteHandler(
    private val keyboardController: SoftwareKeyboardController?,
    private val currentAccountId: String,
    private val editingTextElementState: MutableState<PageElement.TextElement?>,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val currentPageState: MutableState<JournalPage>,
    private val textCursorRequestState: MutableState<JournalTextCursorRequest?>,
    private val undoHistoryState: MutableState<List<JournalPage>>,
    private val redoHistoryState: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChangesState: MutableState<Boolean>,
    private val repository: SharedJournalRepository,
    private val selectedElementIdState: MutableState<String?>,
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val surfaceActiveState: State<Boolean>,
    private val scope: CoroutineScope,
    private val latestSurfaceActive: () -> Boolean,
    private val snackbarHostState: SnackbarHostState,
    private val activeEditorToolNameState: MutableState<String?>,
    private val brushSessionGenerationState: MutableState<Long>,
    private val brushConfirmationPendingState: MutableState<Boolean>,
    private val brushBackPendingState: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * The id is a plain String passed through without any check here; what happens when no element
     * on the page has that id is decided by deleteElementOnTrashDrop.
     */
    override fun invoke(elementId: String) {
        // currentAccountId is captured as a plain value, so a different account needs a new
        // handler, while the state fields are read and written live by the callee.
        deleteElementOnTrashDrop(
            keyboardController = keyboardController,
            currentAccountId = currentAccountId,
            editingTextElementState = editingTextElementState,
            onLocalPageChanged = onLocalPageChanged,
            currentPageState = currentPageState,
            textCursorRequestState = textCursorRequestState,
            undoHistoryState = undoHistoryState,
            redoHistoryState = redoHistoryState,
            hasUnsavedLocalChangesState = hasUnsavedLocalChangesState,
            repository = repository,
            selectedElementIdState = selectedElementIdState,
            editorLifecycle = editorLifecycle,
            surfaceActiveState = surfaceActiveState,
            scope = scope,
            latestSurfaceActive = latestSurfaceActive,
            snackbarHostState = snackbarHostState,
            activeEditorToolNameState = activeEditorToolNameState,
            brushSessionGenerationState = brushSessionGenerationState,
            brushConfirmationPendingState = brushConfirmationPendingState,
            brushBackPendingState = brushBackPendingState,
            elementId = elementId,
        )
    }
}
