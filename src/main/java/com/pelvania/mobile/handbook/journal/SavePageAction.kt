/*
 * Wraps the page-save operation in a zero-argument callback. The lambda keeps references to the
 * editor state, both mutexes, the save-operation id holders and the onSaved and onBack callbacks.
 * Each time it runs, it passes all of them to savePage with a fixed trailing true.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Arguments are positional, and several neighbours share a type: brushCommitGateMutex and
 * persistenceMutex, undoHistory and redoHistory, and currentPage and persistedPage. A swap between
 * any of these pairs compiles silently. currentAccountId is captured once, when this lambda is
 * built.
 */
internal fun savePageAction(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    brushCommitCount: MutableIntState,
    latestSurfaceActive: LatestSurfaceActive,
    brushCommitGateMutex: Mutex,
    nextSaveOperationId: MutableState<Long>,
    activeSaveOperationId: MutableState<Long?>,
    currentAccountId: String,
    onLocalPageChanged: (JournalPage) -> Unit,
    editingTextElement: MutableState<PageElement.TextElement?>,
    currentPage: MutableState<JournalPage>,
    textCursorRequest: MutableState<JournalTextCursorRequest?>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    repository: SharedJournalRepository,
    selectedElementId: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    persistenceMutex: Mutex,
    onSaved: (JournalPage) -> Unit,
    persistedPage: MutableState<JournalPage>,
    onBack: () -> Unit,
): () -> Unit = {
    savePage(
        scope,
        saving,
        brushCommitCount,
        latestSurfaceActive,
        brushCommitGateMutex,
        nextSaveOperationId,
        activeSaveOperationId,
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
        persistenceMutex,
        onSaved,
        persistedPage,
        onBack,
        true,
    )
}
