/*
 * Adapts prepareElementGestureTarget to a one-argument callback: the editor's state holders,
 * callbacks and scope are captured once at construction, and each invocation supplies only the
 * touched PageElement. No logic lives here; all behaviour, including which states get written,
 * belongs to the called function.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

/**
 * Plain values such as formatModeActive and currentAccountId are fixed when the instance is built,
 * so a change to either needs a new instance. The MutableState and State fields are shared
 * references, so the called function reads and writes their current values, and any other holder
 * of the same state sees those writes.
 */
internal class ElementGestureTargetPreparer(
    private val formatModeActive: Boolean,
    private val currentAccountId: String,
    private val keyboardController: SoftwareKeyboardController?,
    private val editingTextElementState: MutableState<PageElement.TextElement?>,
    private val onLocalPageChanged: (JournalPage) -> Unit,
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
    private val latestSurfaceActive: () -> Boolean,
    private val snackbarHostState: SnackbarHostState,
    private val activeEditorToolNameState: MutableState<String?>,
    private val brushSessionGenerationState: MutableState<Long>,
    private val brushConfirmationPendingState: MutableState<Boolean>,
    private val brushBackPendingState: MutableState<Boolean>,
) : (PageElement) -> Unit {
    override fun invoke(element: PageElement) {
        // Arguments are passed by name, so reordering the called function's parameters cannot
        // silently swap two fields of the same type, such as the several MutableState<Boolean>
        // holders.
        prepareElementGestureTarget(
            formatModeActive = formatModeActive,
            currentAccountId = currentAccountId,
            keyboardController = keyboardController,
            editingTextElementState = editingTextElementState,
            onLocalPageChanged = onLocalPageChanged,
            currentPageState = currentPageState,
            textCursorRequestState = textCursorRequestState,
            undoHistoryState = undoHistoryState,
            redoHistoryState = redoHistoryState,
            hasUnsavedLocalChangesState = hasUnsavedLocalChangesState,
            repository = repository,
            selectedElementIdState = selectedElementIdState,
            editorLifecycle = editorLifecycle,
            surfaceActiveState = surfaceActiveState,
            scope = scope,
            latestSurfaceActive = latestSurfaceActive,
            snackbarHostState = snackbarHostState,
            activeEditorToolNameState = activeEditorToolNameState,
            brushSessionGenerationState = brushSessionGenerationState,
            brushConfirmationPendingState = brushConfirmationPendingState,
            brushBackPendingState = brushBackPendingState,
            element = element,
        )
    }
}
