/*
 * Turns a tap at canvas coordinates into one editor action, chosen from the page content and the
 * editor's current state: select the topmost element this account may edit, clear any open text
 * edit, selection and active tool, or start a new text insert at the tap point.
 * RealCanvasTapAction only makes that choice. It captures the editor's shared MutableState objects
 * and callbacks at construction and forwards them to selectElement, clearElementContext or
 * beginTextEditing. Because that state is shared, one tap changes what the next tap does.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

// 点击画布：选中可编辑元素、在空白处开始文字编辑，或清除当前元素上下文。
internal fun interface CanvasTapAction : (Float, Float) -> Unit

/**
 * The MutableState fields are read fresh on every tap. formatModeActive and recentTextStyle are
 * plain values, so a change to either only takes effect once a new instance is built.
 * keyboardController may be null and is passed on as it is.
 */
internal class RealCanvasTapAction(
    private val formatModeActive: Boolean,
    private val accountId: String,
    private val currentPage: MutableState<JournalPage>,
    private val keyboardController: SoftwareKeyboardController?,
    private val editingTextElement: MutableState<PageElement.TextElement?>,
    private val selectedElementId: MutableState<String?>,
    private val activeEditorToolName: MutableState<String?>,
    private val brushCommitCount: MutableIntState,
    private val brushBackPending: MutableState<Boolean>,
    private val onLocalPageChanged: (JournalPage) -> Unit,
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
    private val recentTextStyle: JournalRecentTextStyle
) : CanvasTapAction {
    override fun invoke(x: Float, y: Float) {
        // While format mode is on, every tap is ignored, so no selection, clearing or insert
        // happens.
        if (formatModeActive) return
        // The editable lookup comes first, so an editable element wins over any other element
        // drawn at the same point.
        val editable = currentPage.value.topmostEditableElementAt(x, y, accountId)
        if (editable != null) {
            // Selecting hands over all the shared state. formatModeActive is always false here
            // because of the early return above.
            selectElement(
                formatModeActive = formatModeActive,
                accountId = accountId,
                keyboardController = keyboardController,
                editingTextElement = editingTextElement,
                selectedElementId = selectedElementId,
                activeEditorToolName = activeEditorToolName,
                brushCommitCount = brushCommitCount,
                brushBackPending = brushBackPending,
                onLocalPageChanged = onLocalPageChanged,
                currentPage = currentPage,
                textCursorRequest = textCursorRequest,
                undoHistory = undoHistory,
                redoHistory = redoHistory,
                hasUnsavedLocalChanges = hasUnsavedLocalChanges,
                repository = repository,
                editorLifecycle = editorLifecycle,
                surfaceActiveState = surfaceActiveState,
                scope = scope,
                latestSurfaceActive = latestSurfaceActive,
                snackbarHostState = snackbarHostState,
                brushSessionGeneration = brushSessionGeneration,
                brushConfirmationPending = brushConfirmationPending,
                onRecentTextStyleChanged = onRecentTextStyleChanged,
                nextTextCursorRequestToken = nextTextCursorRequestToken,
                brushHistory = brushHistory,
                element = editable
            )
            // Returning here keeps a tap that selected an element from also being treated as a tap
            // on blank canvas.
            return
        }
        // An element is at this point, but topmostEditableElementAt returned null for this
        // account, so the tap never starts text over it.
        if (currentPage.value.hasElementAt(x, y)) {
            // Clearing runs only if something is active: an open text edit, a selected element or
            // a tool other than NONE. Otherwise the tap does nothing at all.
            if (
                editingTextElement.value != null ||
                selectedElementId.value != null ||
                activeEditorTool(activeEditorToolName) != JournalEditorTool.NONE
            ) {
                clearElementContext(
                    keyboardController = keyboardController,
                    brushCommitCount = brushCommitCount,
                    brushBackPending = brushBackPending,
                    accountId = accountId,
                    onLocalPageChanged = onLocalPageChanged,
                    editingTextElement = editingTextElement,
                    currentPage = currentPage,
                    textCursorRequest = textCursorRequest,
                    undoHistory = undoHistory,
                    redoHistory = redoHistory,
                    hasUnsavedLocalChanges = hasUnsavedLocalChanges,
                    repository = repository,
                    selectedElementId = selectedElementId,
                    editorLifecycle = editorLifecycle,
                    surfaceActiveState = surfaceActiveState,
                    scope = scope,
                    latestSurfaceActive = latestSurfaceActive,
                    snackbarHostState = snackbarHostState,
                    activeEditorToolName = activeEditorToolName,
                    brushSessionGeneration = brushSessionGeneration,
                    brushConfirmationPending = brushConfirmationPending
                )
            }
            return
        }
        // Blank canvas: with nothing active, the tap opens a new text insert. Otherwise it only
        // clears, so leaving a selection and then starting text takes two taps.
        if (
            editingTextElement.value == null &&
            selectedElementId.value == null &&
            activeEditorTool(activeEditorToolName) == JournalEditorTool.NONE
        ) {
            // The insert point is clamped to the canvas. With canvasWidth 800 and canvasHeight
            // 600, a tap at (-4, 650) becomes PendingInsert(0, 600). The style passed is the
            // recentTextStyle captured at construction.
            beginTextEditing(
                recentTextStyle = recentTextStyle,
                accountId = accountId,
                editingTextElement = editingTextElement,
                onLocalPageChanged = onLocalPageChanged,
                currentPage = currentPage,
                textCursorRequest = textCursorRequest,
                undoHistory = undoHistory,
                redoHistory = redoHistory,
                hasUnsavedLocalChanges = hasUnsavedLocalChanges,
                repository = repository,
                selectedElementId = selectedElementId,
                editorLifecycle = editorLifecycle,
                surfaceActiveState = surfaceActiveState,
                scope = scope,
                latestSurfaceActive = latestSurfaceActive,
                snackbarHostState = snackbarHostState,
                activeEditorToolName = activeEditorToolName,
                brushSessionGeneration = brushSessionGeneration,
                brushConfirmationPending = brushConfirmationPending,
                brushBackPending = brushBackPending,
                request = PendingInsert(
                    x.coerceIn(0f, currentPage.value.canvasWidth),
                    y.coerceIn(0f, currentPage.value.canvasHeight)
                )
            )
        } else {
            // Same clearing call with the same arguments as in the occupied-point branch, so both
            // paths leave the same state behind.
            clearElementContext(
                keyboardController = keyboardController,
                brushCommitCount = brushCommitCount,
                brushBackPending = brushBackPending,
                accountId = accountId,
                onLocalPageChanged = onLocalPageChanged,
                editingTextElement = editingTextElement,
                currentPage = currentPage,
                textCursorRequest = textCursorRequest,
                undoHistory = undoHistory,
                redoHistory = redoHistory,
                hasUnsavedLocalChanges = hasUnsavedLocalChanges,
                repository = repository,
                selectedElementId = selectedElementId,
                editorLifecycle = editorLifecycle,
                surfaceActiveState = surfaceActiveState,
                scope = scope,
                latestSurfaceActive = latestSurfaceActive,
                snackbarHostState = snackbarHostState,
                activeEditorToolName = activeEditorToolName,
                brushSessionGeneration = brushSessionGeneration,
                brushConfirmationPending = brushConfirmationPending
            )
        }
    }
}
