/*
 * Builds a text-element selection callback that filters before selecting. invoke checks the
 * element's ownership against the captured account id, and only on a match calls selectElement
 * with the element but no offset. An element that fails the check leaves every captured state
 * holder untouched, so the call has no effect.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

/**
 * The callback type accepts only PageElement.TextElement, so other element kinds cannot reach this
 * path. The constructor lists currentAccountId before formatModeActive, the reverse of the order
 * selectElement takes them in.
 */
internal class EditScreenTextElementSelected(
    private val currentAccountId: String,
    private val formatModeActive: Boolean,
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
) : (PageElement.TextElement) -> Unit {
    // Example: if the ownership check for an element returns false for currentAccountId, the whole
    // body is skipped, and selection, keyboard, history and brush state stay as they were.
    override fun invoke(element: PageElement.TextElement) {
        // Only text elements owned by the current account can be selected.
        if (element.isOwnedBy(currentAccountId)) {
            // formatModeActive is passed before currentAccountId here despite the constructor
            // order, and no offset argument follows the element. This call therefore depends on a
            // selectElement that can be called without an offset.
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
            )
        }
    }
}
