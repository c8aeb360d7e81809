/*
 * Wraps a call to savePage as a no-argument callback, capturing the editor's page, history,
 * selection and save-tracking states, two mutexes, the repository and callbacks at construction.
 * These twenty-four fields are exactly ones that EmbeddedToolbarConfirmBrushAction also holds, so
 * both actions can be built from one set of shared instances.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * onBack is stored and forwarded even though closeAfterSave is fixed to false below; whether it is
 * used is decided inside savePage. The Mutex and MutableState fields must be the caller's shared
 * instances, because locks and writes on separate objects would not be seen by other toolbar
 * actions.
 */
internal class EmbeddedToolbarSaveAction(
    private val scope: CoroutineScope,
    private val savingState: MutableState<Boolean>,
    private val brushCommitCountState: MutableIntState,
    private val latestSurfaceActive: LatestSurfaceActive,
    private val brushCommitGateMutex: Mutex,
    private val nextSaveOperationIdState: MutableState<Long>,
    private val activeSaveOperationIdState: MutableState<Long?>,
    private val currentAccountId: String,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val editingTextElementState: MutableState<PageElement.TextElement?>,
    private val currentPageState: MutableState<JournalPage>,
    private val textCursorRequestState: MutableState<JournalTextCursorRequest?>,
    private val undoHistoryState: MutableState<List<JournalPage>>,
    private val redoHistoryState: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChangesState: MutableState<Boolean>,
    private val repository: SharedJournalRepository,
    private val selectedElementIdState: MutableState<String?>,
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val surfaceActiveState: State<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val persistenceMutex: Mutex,
    private val onSaved: (JournalPage) -> Unit,
    private val persistedPageState: MutableState<JournalPage>,
    private val onBack: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // closeAfterSave is the one argument not taken from a field and is always false here, so a
        // caller needing the other value must call savePage itself or use another action; all
        // other arguments go by name, which keeps this call independent of the parameter order.
        savePage(
            scope = scope,
            savingState = savingState,
            brushCommitCountState = brushCommitCountState,
            latestSurfaceActive = latestSurfaceActive,
            brushCommitGateMutex = brushCommitGateMutex,
            nextSaveOperationIdState = nextSaveOperationIdState,
            activeSaveOperationIdState = activeSaveOperationIdState,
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
            editorLifecycle = editorLifecycle,
            surfaceActiveState = surfaceActiveState,
            snackbarHostState = snackbarHostState,
            persistenceMutex = persistenceMutex,
            onSaved = onSaved,
            persistedPageState = persistedPageState,
            onBack = onBack,
            closeAfterSave = false
        )
    }
}
