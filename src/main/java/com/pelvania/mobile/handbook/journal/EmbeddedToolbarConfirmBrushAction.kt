/*
 * Wraps the brush-confirmation step of the embedded toolbar as a no-argument callback: the
 * constructor captures twenty-nine collaborators and invoke passes each of them by name to
 * confirmBrushMode. The captured MutableState objects, mutexes and scope are the caller's own
 * instances, so the action shares its state with every other action built from them. Because every
 * field is a val, a changed value such as a new currentAccountId needs a new instance of the
 * action.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Takes every dependency of EmbeddedToolbarSaveAction plus five more: the keyboard controller, the
 * active tool name, the two brush pending flags and the brush session generation.
 * keyboardController may be null and is forwarded as is. The two Mutex fields coordinate nothing
 * unless the same instances also go to the other toolbar actions, since a separately created Mutex
 * is never locked by them.
 */
internal class EmbeddedToolbarConfirmBrushAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val activeEditorToolNameState: MutableState<String?>,
    private val savingState: MutableState<Boolean>,
    private val brushCommitCountState: MutableIntState,
    private val brushConfirmationPendingState: MutableState<Boolean>,
    private val brushBackPendingState: MutableState<Boolean>,
    private val selectedElementIdState: MutableState<String?>,
    private val brushSessionGenerationState: MutableState<Long>,
    private val scope: CoroutineScope,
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
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val surfaceActiveState: State<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val persistenceMutex: Mutex,
    private val onSaved: (JournalPage) -> Unit,
    private val persistedPageState: MutableState<JournalPage>,
    private val onBack: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Forwards every field unchanged and by name, so adding a parameter to confirmBrushMode
        // means adding a matching constructor field here and at each place this action is built.
        confirmBrushMode(
            keyboardController = keyboardController,
            activeEditorToolNameState = activeEditorToolNameState,
            savingState = savingState,
            brushCommitCountState = brushCommitCountState,
            brushConfirmationPendingState = brushConfirmationPendingState,
            brushBackPendingState = brushBackPendingState,
            selectedElementIdState = selectedElementIdState,
            brushSessionGenerationState = brushSessionGenerationState,
            scope = scope,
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
            editorLifecycle = editorLifecycle,
            surfaceActiveState = surfaceActiveState,
            snackbarHostState = snackbarHostState,
            persistenceMutex = persistenceMutex,
            onSaved = onSaved,
            persistedPageState = persistedPageState,
            onBack = onBack
        )
    }
}
