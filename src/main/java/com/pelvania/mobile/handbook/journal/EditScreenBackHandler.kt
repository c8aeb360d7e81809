/*
 * Wraps the edit screen's back handling as a lambda that takes a Boolean and returns a Boolean.
 * Each time the lambda runs, it forwards all captured arguments to handleEditScreenBack, unchanged
 * and in the same order, and returns that call's result. These arguments are the page, the undo
 * and redo history, the brush, export, save and deletion state, the two mutexes and the callbacks.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Plain values such as formatModeActive, keyboardController and currentAccountId are fixed when
 * the lambda is created, so a later change reaches the handler only if the lambda is built again.
 * The state holders are passed as objects, so their current contents are visible when the lambda
 * runs. Arguments are positional, and many neighbours share a type, such as the Boolean states or
 * undoHistory and redoHistory. Swapping two of them would still compile but would mix up the
 * editor state.
 */
internal fun editScreenBackHandler(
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
    latestSurfaceActive: EditScreenLatestSurfaceActive,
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
): (Boolean) -> Boolean = { _ ->
    // The incoming flag is ignored; the back request is always routed to the shared handler.
    handleEditScreenBack(
        formatModeActive,
        scope,
        deletingPage,
        copyingMedia,
        brushCommitCount,
        brushBackPending,
        exportState,
        exportJob,
        snackbarHostState,
        editingTextElement,
        selectedElementId,
        activeEditorToolName,
        keyboardController,
        currentAccountId,
        onLocalPageChanged,
        currentPage,
        textCursorRequest,
        undoHistory,
        redoHistory,
        hasUnsavedLocalChanges,
        repository,
        editorLifecycle,
        surfaceActiveState,
        latestSurfaceActive,
        brushSessionGeneration,
        brushConfirmationPending,
        onBack,
        saving,
        persistedPage,
        nextSaveOperationId,
        activeSaveOperationId,
        brushCommitGateMutex,
        persistenceMutex,
        onSaved,
    )
}
