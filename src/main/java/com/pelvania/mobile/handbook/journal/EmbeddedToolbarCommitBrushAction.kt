/*
 * Bundles the editor state a toolbar button needs into a no-argument callback. On invoke it
 * forwards its constructor values unchanged, first to commitTextEditing and then to setEditorTool
 * with the brush tool. The object keeps no state of its own, and all changes happen through the
 * shared MutableState holders it was given.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Holders are passed as MutableState rather than as plain values, so the called functions write
 * into the same Compose state the screen reads.
 */
internal class EmbeddedToolbarCommitBrushAction(
    private val currentAccountId: String,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val editingTextElementState: MutableState<PageElement.TextElement?>,
    private val currentPageState: MutableState<JournalPage>,
    private val textCursorRequestState: MutableState<JournalTextCursorRequest?>,
    private val undoHistoryState: MutableState<List<JournalPage>>,
    private val redoHistoryState: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChangesState: MutableState<Boolean>,
    private val repository: SharedJournalRepository,
    private val selectedElementIdState: MutableState<String?>,
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val surfaceActiveState: State<Boolean>,
    private val scope: CoroutineScope,
    private val latestSurfaceActive: LatestSurfaceActive,
    private val snackbarHostState: SnackbarHostState,
    private val activeEditorToolNameState: MutableState<String?>,
    private val brushHistoryState: MutableState<JournalBrushHistory>,
    private val brushSessionGenerationState: MutableState<Long>,
    private val brushConfirmationPendingState: MutableState<Boolean>,
    private val brushBackPendingState: MutableState<Boolean>,
) : () -> Unit {
    // Commits any pending text edit, then switches to the brush tool.
    override fun invoke() {
        // Arguments are positional, and undoHistoryState and redoHistoryState share a type, so
        // swapping them would still compile.
        commitTextEditing(
            currentAccountId,
            onLocalPageChanged,
            editingTextElementState,
            currentPageState,
            textCursorRequestState,
            undoHistoryState,
            redoHistoryState,
            hasUnsavedLocalChangesState,
            repository,
            selectedElementIdState,
            editorLifecycle,
            surfaceActiveState,
            scope,
            latestSurfaceActive,
            snackbarHostState,
        )
        // Likewise, brushConfirmationPendingState and brushBackPendingState are both
        // MutableState<Boolean>, so their order must follow setEditorTool's parameters.
        setEditorTool(
            activeEditorToolNameState,
            brushHistoryState,
            brushSessionGenerationState,
            brushConfirmationPendingState,
            brushBackPendingState,
            JournalEditorTool.BRUSH,
        )
    }
}
