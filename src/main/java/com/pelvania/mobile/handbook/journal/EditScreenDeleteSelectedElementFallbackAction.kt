/*
 * Holds the same eighteen inputs as EditScreenDeleteSelectedElementAction and makes the identical
 * deleteSelectedElement call on invoke, so the two classes behave alike when built with equal
 * arguments. Like that class, it keeps state holders by reference and the account id as a fixed
 * string.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Field order and types mirror the other delete action exactly, so any change to
 * deleteSelectedElement's parameters has to be made in both classes.
 */
internal class EditScreenDeleteSelectedElementFallbackAction(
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
        // This argument list matches the delete action's line for line; if the two drift apart,
        // the two handlers would no longer do the same thing.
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
