/*
 * Packs the eighteen inputs of deleteSelectedElement into a no-argument function object, so a
 * caller can pass it on as a () -> Unit handler and make the call later through invoke. The state
 * holders are kept as references, so each invocation sees the values they hold at that moment.
 * currentAccountId, by contrast, stays the string given at construction.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Several fields share a type, such as the three MutableState<Boolean> flags and the two
 * MutableState<String?> states, so only their position tells them apart.
 */
internal class EditScreenDeleteSelectedElementAction(
    private val currentAccountId: String,
    private val editingTextElementState: MutableState<PageElement.TextElement?>,
    private val selectedElementIdState: MutableState<String?>,
    private val currentPageState: MutableState<JournalPage>,
    private val undoHistoryState: MutableState<List<JournalPage>>,
    private val redoHistoryState: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChangesState: MutableState<Boolean>,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val repository: SharedJournalRepository,
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val surfaceActiveState: State<Boolean>,
    private val scope: CoroutineScope,
    private val latestSurfaceActive: EditScreenLatestSurfaceActive,
    private val snackbarHostState: SnackbarHostState,
    private val activeEditorToolNameState: MutableState<String?>,
    private val brushSessionGenerationState: MutableState<Long>,
    private val brushConfirmationPendingState: MutableState<Boolean>,
    private val brushBackPendingState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Every field is passed by position in declaration order; reordering same-typed arguments
        // would compile yet route state to the wrong parameter.
        deleteSelectedElement(
            currentAccountId,
            editingTextElementState,
            selectedElementIdState,
            currentPageState,
            undoHistoryState,
            redoHistoryState,
            hasUnsavedLocalChangesState,
            onLocalPageChanged,
            repository,
            editorLifecycle,
            surfaceActiveState,
            scope,
            latestSurfaceActive,
            snackbarHostState,
            activeEditorToolNameState,
            brushSessionGenerationState,
            brushConfirmationPendingState,
            brushBackPendingState
        )
    }
}
