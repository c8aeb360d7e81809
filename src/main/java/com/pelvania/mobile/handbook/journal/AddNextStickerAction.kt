/*
 * Wraps one call to addNextSticker in an object of function type () -> Unit, so the editor's many
 * state holders are captured once at construction and the action can be handed to UI code as a
 * plain callback.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Every state parameter is kept as its holder object rather than its value, so each invoke passes
 * live state and the callee sees whatever is current at tap time; only currentAccountId is a fixed
 * snapshot for this instance's lifetime.
 */
internal class AddNextStickerAction(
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
    override fun invoke() {
        // Arguments are positional, so their order must match addNextSticker exactly; swapping
        // undoHistory and redoHistory, or two of the Boolean brush flags, would still compile.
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
