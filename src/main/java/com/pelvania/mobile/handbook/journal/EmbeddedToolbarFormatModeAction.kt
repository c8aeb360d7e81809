/*
 * Wraps a single call to enterFormatMode as a no-argument callback for the toolbar. Every
 * constructor value is handed on untouched, including the nullable keyboard controller and the
 * three draft background states, so this class adds no logic or state of its own. Unlike the brush
 * action it makes no separate tool switch, and the brush-related states go to enterFormatMode
 * itself.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

/**
 * The parameter order here differs from the brush action's, so values cannot be copied across by
 * position.
 */
internal class EmbeddedToolbarFormatModeAction(
    private val currentAccountId: String,
    private val scope: CoroutineScope,
    private val keyboardController: SoftwareKeyboardController?,
    private val currentPageState: MutableState<JournalPage>,
    private val snackbarHostState: SnackbarHostState,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val editingTextElementState: MutableState<PageElement.TextElement?>,
    private val textCursorRequestState: MutableState<JournalTextCursorRequest?>,
    private val undoHistoryState: MutableState<List<JournalPage>>,
    private val redoHistoryState: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChangesState: MutableState<Boolean>,
    private val repository: SharedJournalRepository,
    private val selectedElementIdState: MutableState<String?>,
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val surfaceActiveState: State<Boolean>,
    private val latestSurfaceActive: LatestSurfaceActive,
    private val draftBackgroundTypeState: MutableState<JournalBackgroundType>,
    private val draftBackgroundTransformState: MutableState<JournalBackgroundTransform?>,
    private val draftBackgroundColorRoleState: MutableState<JournalTextColorRole>,
    private val activeEditorToolNameState: MutableState<String?>,
    private val brushSessionGenerationState: MutableState<Long>,
    private val brushConfirmationPendingState: MutableState<Boolean>,
    private val brushBackPendingState: MutableState<Boolean>,
) : () -> Unit {
    // Runs on the caller's thread because it is not a suspend function. Any background work is
    // left to enterFormatMode with the passed scope.
    override fun invoke() {
        // Arguments are positional, and several share a type, such as the three
        // MutableState<Boolean> holders for unsaved changes, brush confirmation and brush back, so
        // a swap would compile silently.
        enterFormatMode(
            currentAccountId,
            scope,
            keyboardController,
            currentPageState,
            snackbarHostState,
            onLocalPageChanged,
            editingTextElementState,
            textCursorRequestState,
            undoHistoryState,
            redoHistoryState,
            hasUnsavedLocalChangesState,
            repository,
            selectedElementIdState,
            editorLifecycle,
            surfaceActiveState,
            latestSurfaceActive,
            draftBackgroundTypeState,
            draftBackgroundTransformState,
            draftBackgroundColorRoleState,
            activeEditorToolNameState,
            brushSessionGenerationState,
            brushConfirmationPendingState,
            brushBackPendingState,
        )
    }
}
