/*
 * Connects the journal edit screen to the app's back-button listener, which is active only while
 * this surface is the active one. A back press is first offered to a shell-level dispatcher keyed
 * by backDispatcherOwner, and only if that gives no result does it go to handleEditScreenBack. The
 * composable keeps no state of its own. Every MutableState holder, mutex and job reference it
 * receives is passed on unchanged, so handleEditScreenBack reads and writes the same holders that
 * the rest of the editor uses.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.pelvania.mobile.app.ListenBondBackButton
import com.pelvania.mobile.app.MobileShellBackDispatcher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * isActiveSurface alone decides whether the listener is enabled; surfaceActiveState and
 * latestSurfaceActive are only passed through so the back logic can check activity again later.
 */
@Composable
internal fun EditScreen20BackBar(
    isActiveSurface: Boolean,
    backDispatcher: MobileShellBackDispatcher?,
    backDispatcherOwner: Any,
    formatModeActive: Boolean,
    scope: CoroutineScope,
    deletingPage: MutableState<Boolean>,
    copyingMedia: MutableState<Boolean>,
    brushCommitCount: MutableIntState,
    brushBackPending: MutableState<Boolean>,
    exportState: MutableState<JournalExportState>,
    exportJob: MutableState<Job?>,
    snackbarHostState: SnackbarHostState,
    editingTextElement: MutableState<PageElement.TextElement?>,
    selectedElementId: MutableState<String?>,
    activeEditorToolName: MutableState<String?>,
    keyboardController: SoftwareKeyboardController?,
    currentAccountId: String,
    onLocalPageChanged: (JournalPage) -> Unit,
    currentPage: MutableState<JournalPage>,
    textCursorRequest: MutableState<JournalTextCursorRequest?>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    repository: SharedJournalRepository,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    latestSurfaceActive: LatestSurfaceActive,
    brushSessionGeneration: MutableState<Long>,
    brushConfirmationPending: MutableState<Boolean>,
    onBack: () -> Unit,
    saving: MutableState<Boolean>,
    persistedPage: MutableState<JournalPage>,
    nextSaveOperationId: MutableState<Long>,
    activeSaveOperationId: MutableState<Long?>,
    brushCommitGateMutex: Mutex,
    persistenceMutex: Mutex,
    onSaved: (JournalPage) -> Unit,
) {
    // Plain values such as formatModeActive and currentAccountId are captured as they were in the
    // composition that built this lambda, while MutableState parameters are reached through their
    // holders and so give their current contents when back is pressed.
    ListenBondBackButton(
        onBack = {
            // The editor's own back handling runs only when no registered dispatcher handled it.
            val dispatched = backDispatcher?.dispatchRegisteredBack(backDispatcherOwner) != null
            if (!dispatched) {
                // Each argument is forwarded by name with no change, so this call is the only
                // point where the composable's parameters reach the back logic.
                handleEditScreenBack(
                    formatModeActive = formatModeActive,
                    scope = scope,
                    deletingPage = deletingPage,
                    copyingMedia = copyingMedia,
                    brushCommitCount = brushCommitCount,
                    brushBackPending = brushBackPending,
                    exportState = exportState,
                    exportJob = exportJob,
                    snackbarHostState = snackbarHostState,
                    editingTextElement = editingTextElement,
                    selectedElementId = selectedElementId,
                    activeEditorToolName = activeEditorToolName,
                    keyboardController = keyboardController,
                    currentAccountId = currentAccountId,
                    onLocalPageChanged = onLocalPageChanged,
                    currentPage = currentPage,
                    textCursorRequest = textCursorRequest,
                    undoHistory = undoHistory,
                    redoHistory = redoHistory,
                    hasUnsavedLocalChanges = hasUnsavedLocalChanges,
                    repository = repository,
                    editorLifecycle = editorLifecycle,
                    surfaceActiveState = surfaceActiveState,
                    latestSurfaceActive = latestSurfaceActive,
                    brushSessionGeneration = brushSessionGeneration,
                    brushConfirmationPending = brushConfirmationPending,
                    onBack = onBack,
                    saving = saving,
                    persistedPage = persistedPage,
                    nextSaveOperationId = nextSaveOperationId,
                    activeSaveOperationId = activeSaveOperationId,
                    brushCommitGateMutex = brushCommitGateMutex,
                    persistenceMutex = persistenceMutex,
                    onSaved = onSaved,
                )
            }
        },
        active = isActiveSurface,
    )
}
