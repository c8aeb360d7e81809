/*
 * Bundles the journal editor's page-navigation dependencies into one no-argument callback, so a
 * caller can trigger a move to the next page without passing every state holder itself. The
 * mutable holders and the two mutexes are stored by reference, so goToNextPage reads and writes
 * the same state and locks that the rest of the editor uses. hasStoredNextPage and
 * currentAccountId are plain values fixed when the instance is built, so a changed value needs a
 * new instance.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Captures the editor state and forwards each call to [goToNextPage]. */
internal class GoToNextPageAction(
    private val scope: CoroutineScope,
    private val hasStoredNextPage: Boolean,
    private val brushCommitCount: MutableIntState,
    private val latestSurfaceActive: LatestSurfaceActive,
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
    private val onNextPage: suspend (JournalPage) -> Unit,
    private val persistedPage: MutableState<JournalPage>,
    private val persistenceMutex: Mutex,
    private val onSaved: (JournalPage) -> Unit,
) : () -> Unit {

    // Arguments are passed by position, so their order must match goToNextPage's parameter list.
    // deletingPage, copyingMedia, exporting, hasUnsavedLocalChanges and saving all have the type
    // MutableState<Boolean>, so swapping two of them still compiles but would make the call read
    // or set the wrong flag. Each call runs goToNextPage again with the same captured references.
    override fun invoke() = goToNextPage(
        scope,
        hasStoredNextPage,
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
        onNextPage,
        persistedPage,
        persistenceMutex,
        onSaved,
    )
}
