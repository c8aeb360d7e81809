/*
 * Gives the brush-commit path its own entry point into persistence. It forwards all of its
 * arguments, unchanged and in order, to editScreenPersistIfNeeded and returns whatever that call
 * returns.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * The return type is inferred from editScreenPersistIfNeeded, so changing that function's result
 * also changes this one. Because it is suspend, it must run inside a coroutine. Several adjacent
 * parameters share a type, such as undoHistory and redoHistory, or the two mutexes. Reordering
 * either parameter list therefore compiles silently but passes the wrong state.
 */
internal suspend fun editScreenBrushCommitPersist(
    brushCommitGateMutex: Mutex,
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
    scope: CoroutineScope,
    latestSurfaceActive: EditScreenLatestSurfaceActive,
    snackbarHostState: SnackbarHostState,
    persistedPage: MutableState<JournalPage>,
    persistenceMutex: Mutex,
    onSaved: (JournalPage) -> Unit,
    brushCommitCount: MutableIntState,
) = editScreenPersistIfNeeded(
    brushCommitGateMutex,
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
    latestSurfaceActive,
    snackbarHostState,
    persistedPage,
    persistenceMutex,
    onSaved,
    brushCommitCount,
)
