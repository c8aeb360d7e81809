/*
 * Bundles the twenty-two inputs of replaceSelectedMedia into a no-argument function object that
 * makes the call on invoke. These include an image picker launcher and the pending-insert and
 * replacing-image-id states. Callers can pass an instance as a () -> Unit handler. Because state
 * holders are kept as references, the call sees their values at invocation time, while
 * currentAccountId is fixed at construction.
 */
package com.pelvania.mobile.handbook.journal

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Field order differs from the other edit-screen actions: latestSurfaceActive and
 * imagePickerLauncher come before onLocalPageChanged, and textCursorRequestState sits between it
 * and the histories.
 */
internal class EditScreenReplaceSelectedMediaAction(
    private val currentAccountId: String,
    private val editingTextElementState: MutableState<PageElement.TextElement?>,
    private val selectedElementIdState: MutableState<String?>,
    private val currentPageState: MutableState<JournalPage>,
    private val latestSurfaceActive: EditScreenLatestSurfaceActive,
    private val imagePickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val textCursorRequestState: MutableState<JournalTextCursorRequest?>,
    private val undoHistoryState: MutableState<List<JournalPage>>,
    private val redoHistoryState: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChangesState: MutableState<Boolean>,
    private val repository: SharedJournalRepository,
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val surfaceActiveState: State<Boolean>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val activeEditorToolNameState: MutableState<String?>,
    private val brushSessionGenerationState: MutableState<Long>,
    private val brushConfirmationPendingState: MutableState<Boolean>,
    private val brushBackPendingState: MutableState<Boolean>,
    private val pendingInsertState: MutableState<PendingInsert?>,
    private val replacingImageElementIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Arguments go by position, and selectedElementIdState, activeEditorToolNameState and
        // replacingImageElementIdState are all MutableState<String?>. A swap among them, or among
        // the three Boolean flags, would compile and quietly pass the wrong state.
        replaceSelectedMedia(
            currentAccountId,
            editingTextElementState,
            selectedElementIdState,
            currentPageState,
            latestSurfaceActive,
            imagePickerLauncher,
            onLocalPageChanged,
            textCursorRequestState,
            undoHistoryState,
            redoHistoryState,
            hasUnsavedLocalChangesState,
            repository,
            editorLifecycle,
            surfaceActiveState,
            scope,
            snackbarHostState,
            activeEditorToolNameState,
            brushSessionGenerationState,
            brushConfirmationPendingState,
            brushBackPendingState,
            pendingInsertState,
            replacingImageElementIdState
        )
    }
}
