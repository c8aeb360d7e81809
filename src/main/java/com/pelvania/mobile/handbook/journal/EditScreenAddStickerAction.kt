/*
 * Packages the state that sticker insertion needs into a single no-argument function object, so UI
 * code can take it as a plain () -> Unit callback. Calling it forwards every captured value to
 * addNextSticker, unchanged and in constructor order. No work happens at construction.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Most fields are MutableState or State holders, so addNextSticker reads whatever they hold when
 * the callback fires, not when this object was built. currentAccountId, repository, scope and the
 * callbacks stay fixed for the life of the instance.
 */
internal class EditScreenAddStickerAction(
    private val nextStickerIndex: MutableState<Int>,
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
    private val latestSurfaceActive: LatestSurfaceActive,
    private val snackbarHostState: SnackbarHostState,
    private val pendingInsert: MutableState<PendingInsert?>,
    private val activeEditorToolName: MutableState<String?>,
    private val brushSessionGeneration: MutableState<Long>,
    private val brushConfirmationPending: MutableState<Boolean>,
    private val brushBackPending: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Nothing is cached between calls, so every invocation calls addNextSticker again with the
     * same holders.
     */
    override fun invoke() {
        // Arguments are positional, and several share a type: three MutableState<Boolean>, two
        // MutableState<List<JournalPage>> and two MutableState<String?>. Reordering them here or
        // in addNextSticker would still compile while, for example, swapping undo and redo
        // history.
        addNextSticker(
            nextStickerIndex,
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
            pendingInsert,
            activeEditorToolName,
            brushSessionGeneration,
            brushConfirmationPending,
            brushBackPending,
        )
    }
}
