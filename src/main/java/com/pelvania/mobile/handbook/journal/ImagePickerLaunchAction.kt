/*
 * Captures the image picker launcher together with the editor's page, history, selection and brush
 * state, and exposes launchImagePicker as a no-argument callback. The launcher's result type is
 * Uri?, so the picked image can come back null, as when the user cancels the system picker. Each
 * invoke forwards the same holders, so launchImagePicker reads whatever values they hold at that
 * moment.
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
 * latestSurfaceActive comes first here but fifteenth in AddNextStickerAction's call, so parameter
 * order belongs to each callee and cannot be copied between these classes.
 */
internal class ImagePickerLaunchAction(
    private val latestSurfaceActive: LatestSurfaceActive,
    private val imagePickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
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
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val activeEditorToolName: MutableState<String?>,
    private val brushSessionGeneration: MutableState<Long>,
    private val brushConfirmationPending: MutableState<Boolean>,
    private val brushBackPending: MutableState<Boolean>,
    private val pendingInsert: MutableState<PendingInsert?>,
    private val replacingImageElementId: MutableState<String?>,
) : () -> Unit {
    /**
     * selectedElementId, editingTextElement and replacingImageElementId are all nullable holders,
     * so a call may pass null values through them; this class does no checks of its own before
     * forwarding.
     */
    override fun invoke() {
        // The two trailing parameters of launchImagePicker keep their defaults.
        launchImagePicker(
            latestSurfaceActive,
            imagePickerLauncher,
            currentAccountId,
            onLocalPageChanged,
            editingTextElement,
            currentPage,
            textCursorRequest,
            undoHistory,
            redoHistory,
            hasUnsavedLocalChanges,
            repository,
            selectedElementId,
            editorLifecycle,
            surfaceActiveState,
            scope,
            snackbarHostState,
            activeEditorToolName,
            brushSessionGeneration,
            brushConfirmationPending,
            brushBackPending,
            pendingInsert,
            replacingImageElementId,
        )
    }
}
