/*
 * Packages the editor's page-navigation inputs into one object of the Kotlin function type () ->
 * Unit, so it can be passed wherever a plain no-argument callback is expected. When called, it
 * runs goToPreviousPage with the values it was built with. It carries the same shared editor state
 * as the next-page variant, with canGoPrevious in place of hasStoredNextPage. Its onPreviousPage
 * callback takes no page, whereas onNextPage receives a JournalPage. State holders and mutexes are
 * shared references, so their current contents are what goToPreviousPage works on. canGoPrevious
 * and currentAccountId are copied in as values when the instance is made.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// Callable reference to goToPreviousPage, bound to the editor state it needs.
internal class EditScreenGoToPreviousPage(
    val scope: CoroutineScope,
    val canGoPrevious: Boolean,
    val brushCommitCount: MutableIntState,
    val latestSurfaceActive: EditScreenLatestSurfaceActive,
    val brushCommitGateMutex: Mutex,
    val deletingPage: MutableState<Boolean>,
    val copyingMedia: MutableState<Boolean>,
    val exporting: MutableState<Boolean>,
    val currentAccountId: String,
    val onLocalPageChanged: (JournalPage) -> Unit,
    val editingTextElement: MutableState<PageElement.TextElement?>,
    val currentPage: MutableState<JournalPage>,
    val textCursorRequest: MutableState<JournalTextCursorRequest?>,
    val undoHistory: MutableState<List<JournalPage>>,
    val redoHistory: MutableState<List<JournalPage>>,
    val hasUnsavedLocalChanges: MutableState<Boolean>,
    val repository: SharedJournalRepository,
    val selectedElementId: MutableState<String?>,
    val editorLifecycle: JournalEditorLifecycleToken,
    val surfaceActiveState: State<Boolean>,
    val snackbarHostState: SnackbarHostState,
    val activeEditorToolName: MutableState<String?>,
    val saving: MutableState<Boolean>,
    val nextSaveOperationId: MutableState<Long>,
    val activeSaveOperationId: MutableState<Long?>,
    private val onPreviousPage: suspend () -> Unit,
    val persistedPage: MutableState<JournalPage>,
    val persistenceMutex: Mutex,
    val onSaved: (JournalPage) -> Unit,
) : () -> Unit {
    /**
     * Each no-argument call, instance(), runs goToPreviousPage once more with the stored
     * properties; nothing is cached between calls.
     */
    override fun invoke() {
        // Named arguments keep this forwarding independent of goToPreviousPage's parameter order.
        // onPreviousPage is private, so this call is its only route out of the class. A
        // canGoPrevious that was false at construction stays false for this instance, so a fresh
        // instance is needed once going back becomes possible.
        goToPreviousPage(
            scope = scope,
            canGoPrevious = canGoPrevious,
            brushCommitCount = brushCommitCount,
            latestSurfaceActive = latestSurfaceActive,
            brushCommitGateMutex = brushCommitGateMutex,
            deletingPage = deletingPage,
            copyingMedia = copyingMedia,
            exporting = exporting,
            currentAccountId = currentAccountId,
            onLocalPageChanged = onLocalPageChanged,
            editingTextElement = editingTextElement,
            currentPage = currentPage,
            textCursorRequest = textCursorRequest,
            undoHistory = undoHistory,
            redoHistory = redoHistory,
            hasUnsavedLocalChanges = hasUnsavedLocalChanges,
            repository = repository,
            selectedElementId = selectedElementId,
            editorLifecycle = editorLifecycle,
            surfaceActiveState = surfaceActiveState,
            snackbarHostState = snackbarHostState,
            activeEditorToolName = activeEditorToolName,
            saving = saving,
            nextSaveOperationId = nextSaveOperationId,
            activeSaveOperationId = activeSaveOperationId,
            onPreviousPage = onPreviousPage,
            persistedPage = persistedPage,
            persistenceMutex = persistenceMutex,
            onSaved = onSaved,
        )
    }
}
