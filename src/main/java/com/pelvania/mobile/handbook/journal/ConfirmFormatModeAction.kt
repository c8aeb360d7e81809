/*
 * Packages the confirmFormatMode call as a no-argument callback, holding the draft background
 * type, transform and colour role alongside the page, history, save-tracking and brush state that
 * the call receives. Construction only stores references and nothing runs until invoke. Each
 * invoke forwards the same holders, so repeated taps act on current state.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Two Mutex fields sit side by side with several same-typed MutableState<Boolean> and
 * MutableState<Long> fields, so positional order here and in invoke is the only thing keeping
 * brushCommitGateMutex apart from persistenceMutex and saving apart from the brush flags.
 */
internal class ConfirmFormatModeAction(
    private val currentAccountId: String,
    private val scope: CoroutineScope,
    private val activeEditorToolName: MutableState<String?>,
    private val currentPage: MutableState<JournalPage>,
    private val snackbarHostState: SnackbarHostState,
    private val draftBackgroundType: MutableState<JournalBackgroundType>,
    private val draftBackgroundTransform: MutableState<JournalBackgroundTransform?>,
    private val draftBackgroundColorRole: MutableState<JournalTextColorRole>,
    private val undoHistory: MutableState<List<JournalPage>>,
    private val redoHistory: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChanges: MutableState<Boolean>,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val repository: SharedJournalRepository,
    private val brushSessionGeneration: MutableState<Long>,
    private val brushConfirmationPending: MutableState<Boolean>,
    private val brushBackPending: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val nextSaveOperationId: MutableState<Long>,
    private val activeSaveOperationId: MutableState<Long?>,
    private val latestSurfaceActive: LatestSurfaceActive,
    private val brushCommitGateMutex: Mutex,
    private val editingTextElement: MutableState<PageElement.TextElement?>,
    private val textCursorRequest: MutableState<JournalTextCursorRequest?>,
    private val selectedElementId: MutableState<String?>,
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val surfaceActiveState: State<Boolean>,
    private val persistenceMutex: Mutex,
    private val onSaved: (JournalPage) -> Unit,
    private val persistedPage: MutableState<JournalPage>,
) : () -> Unit {
    // The mutexes are passed as objects rather than copies, and a Mutex only excludes coroutines
    // that lock that very instance, so locking done with them is shared with any other holder of
    // the same instance.
    override fun invoke() {
        // draftBackgroundTransform is nullable and is passed through as its holder, so a null
        // draft reaches confirmFormatMode unchanged rather than being filled in here.
        confirmFormatMode(
            currentAccountId,
            scope,
            activeEditorToolName,
            currentPage,
            snackbarHostState,
            draftBackgroundType,
            draftBackgroundTransform,
            draftBackgroundColorRole,
            undoHistory,
            redoHistory,
            hasUnsavedLocalChanges,
            onLocalPageChanged,
            repository,
            brushSessionGeneration,
            brushConfirmationPending,
            brushBackPending,
            saving,
            nextSaveOperationId,
            activeSaveOperationId,
            latestSurfaceActive,
            brushCommitGateMutex,
            editingTextElement,
            textCursorRequest,
            selectedElementId,
            editorLifecycle,
            surfaceActiveState,
            persistenceMutex,
            onSaved,
            persistedPage,
        )
    }
}
