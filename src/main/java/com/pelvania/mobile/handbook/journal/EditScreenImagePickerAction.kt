/*
 * Wraps the image-picking entry point as a no-argument callback. The constructor captures the
 * visual-media picker launcher together with the editor's page, history, selection, brush and
 * insert state. invoke hands all of it to launchImagePicker. Nothing runs until invoke, and each
 * call repeats the forwarding.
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
 * The launcher is typed for PickVisualMediaRequest with a nullable Uri result, the AndroidX
 * visual-media picker contract. replacingImageElementId and pendingInsert are state holders, so
 * values that other editor code writes to them before invoke are the ones launchImagePicker
 * receives.
 */
internal class EditScreenImagePickerAction(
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
    override fun invoke() {
        // Positional arguments must follow launchImagePicker's parameter order, which differs from
        // the sticker action: latestSurfaceActive and the launcher come first here. Three Boolean
        // holders and two history lists share types, so a misordering would compile without
        // complaint.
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
