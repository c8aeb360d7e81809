/*
 * Turns selectElement into a two-argument callback that takes the tapped element and an optional
 * position, a shape that can be invoked directly with an element. The constructor captures editor
 * state: keyboard, selection, text cursor, undo and redo history, brush session and brush history.
 * invoke appends the two call-time arguments after that state. EditScreenTextElementSelected
 * captures the same list and adds an ownership check before its selectElement call.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

/**
 * formatModeActive and currentAccountId are plain values read once at construction, so a change to
 * either needs a new instance. keyboardController may be null and is passed on as is.
 */
internal class EditScreenSelectElementAction(
    private val formatModeActive: Boolean,
    private val currentAccountId: String,
    private val keyboardController: SoftwareKeyboardController?,
    private val editingTextElement: MutableState<PageElement.TextElement?>,
    private val selectedElementId: MutableState<String?>,
    private val activeEditorToolName: MutableState<String?>,
    private val brushCommitCount: MutableIntState,
    private val brushBackPending: MutableState<Boolean>,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val currentPage: MutableState<JournalPage>,
    private val textCursorRequest: MutableState<JournalTextCursorRequest?>,
    private val undoHistory: MutableState<List<JournalPage>>,
    private val redoHistory: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChanges: MutableState<Boolean>,
    private val repository: SharedJournalRepository,
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val surfaceActiveState: State<Boolean>,
    private val scope: CoroutineScope,
    private val latestSurfaceActive: LatestSurfaceActive,
    private val snackbarHostState: SnackbarHostState,
    private val brushSessionGeneration: MutableState<Long>,
    private val brushConfirmationPending: MutableState<Boolean>,
    private val onRecentTextStyleChanged: (JournalRecentTextStyle) -> Unit,
    private val nextTextCursorRequestToken: MutableState<Long>,
    private val brushHistory: MutableState<JournalBrushHistory>,
) : (PageElement, Offset?) -> Unit {
    // offset is nullable and forwarded untouched, so callers without a touch position can pass
    // null.
    override fun invoke(element: PageElement, offset: Offset?) {
        // element and offset go last, after the captured state. The positional order must match
        // selectElement's parameters, because several Boolean, Long and String? holders would
        // accept each other's values without a compile error.
        selectElement(
            formatModeActive,
            currentAccountId,
            keyboardController,
            editingTextElement,
            selectedElementId,
            activeEditorToolName,
            brushCommitCount,
            brushBackPending,
            onLocalPageChanged,
            currentPage,
            textCursorRequest,
            undoHistory,
            redoHistory,
            hasUnsavedLocalChanges,
            repository,
            editorLifecycle,
            surfaceActiveState,
            scope,
            latestSurfaceActive,
            snackbarHostState,
            brushSessionGeneration,
            brushConfirmationPending,
            onRecentTextStyleChanged,
            nextTextCursorRequestToken,
            brushHistory,
            element,
            offset,
        )
    }
}
