/*
 * Packages the step back to the previous page as a no-argument callable. invoke forwards all 29
 * constructor values unchanged, in declaration order, to goToPreviousPage. Together they carry the
 * brush-commit gate and mutex, busy flags, undo and redo histories, save-operation ids,
 * persistence mutex, snackbar host and the suspend onPreviousPage navigation step.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Implementing () -> Unit lets an instance serve directly as a click handler. canGoPrevious and
 * currentAccountId are plain values fixed at construction, so they change only with a new
 * instance, while the state holders are shared references.
 */
internal class GoToPreviousPageAction(
    private val scope: CoroutineScope,
    private val canGoPrevious: Boolean,
    private val brushCommitCount: MutableIntState,
    private val latestSurfaceActive: JournalEditScreenLatestSurfaceActive,
    private val brushCommitGateMutex: Mutex,
    private val deletingPage: MutableState<Boolean>,
    private val copyingMedia: MutableState<Boolean>,
    private val exporting: MutableState<Boolean>,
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
    private val snackbarHostState: SnackbarHostState,
    private val activeEditorToolName: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val nextSaveOperationId: MutableState<Long>,
    private val activeSaveOperationId: MutableState<Long?>,
    private val onPreviousPage: suspend () -> Unit,
    private val persistedPage: MutableState<JournalPage>,
    private val persistenceMutex: Mutex,
    private val onSaved: (JournalPage) -> Unit,
) : () -> Unit {
    // invoke is not a suspend function, so it cannot run onPreviousPage itself; it hands that
    // suspend lambda and the scope on to goToPreviousPage.
    override fun invoke() {
        // Arguments are positional and several share a type: five MutableState<Boolean>, two
        // history lists, two MutableState<JournalPage> and two mutexes. A swapped pair of these
        // would still compile, so keep this order matched to goToPreviousPage's parameters.
        goToPreviousPage(
            scope,
            canGoPrevious,
            brushCommitCount,
            latestSurfaceActive,
            brushCommitGateMutex,
            deletingPage,
            copyingMedia,
            exporting,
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
            snackbarHostState,
            activeEditorToolName,
            saving,
            nextSaveOperationId,
            activeSaveOperationId,
            onPreviousPage,
            persistedPage,
            persistenceMutex,
            onSaved,
        )
    }
}
