/*
 * Turns editor gestures and toolbar taps into new JournalPage values and keeps the screen's shared
 * state holders in step with them. Undoable page changes end in updateCurrentPage, which stamps
 * the page, pushes the old page on the undo list, clears redo and queues a local draft. Text, drag
 * and format edits first stage their change in a separate holder and reach the page only when they
 * are committed. Saving, page turns and gallery export run in launched coroutines behind busy
 * flags and operation or generation counters, so a late finish of an older run leaves newer state
 * alone. Brush strokes pass through a gate, and a mutex lets saves and brush confirmation wait for
 * admitted strokes before they read the page.
 */
package com.pelvania.mobile.handbook.journal

import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.SoftwareKeyboardController
import android.net.Uri
import com.pelvania.mobile.releaseUiFailureMessage
import com.pelvania.mobile.sticker.PelvaniaStickerAsset
import com.pelvania.mobile.sticker.pelvaniaStickerAssets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/*
 * The journal editor's actions: the EditScreen* and toolbar action objects hand their state
 * holders to these functions, which edit the page held in currentPage, keep the undo history and
 * write drafts, saves and exports through the repository.
 */

/** Where the next inserted element goes, in page units. */
internal data class PendingInsert(val x: Float, val y: Float)

/**
 * These three aliases name the same LatestSurfaceActive type. Values of it are passed where a ()
 * -> Boolean is expected and are called with (), so the surface check is written the same way
 * whichever name a parameter uses.
 */
internal typealias EditScreenLatestSurfaceActive = LatestSurfaceActive
internal typealias JournalEditScreenLatestSurfaceActive = LatestSurfaceActive
internal typealias JournalArbitrationLatestSurfaceActive = LatestSurfaceActive
/**
 * A plain function type for the same "is this surface still the active one" check.
 */
internal typealias LatestSurfaceActiveCallback = () -> Boolean

/**
 * Caps each of the undo and redo lists. When 50 pages are already kept, pushing one more gives 51
 * and takeLast drops the oldest, so the earliest edit can no longer be undone.
 */
private const val MAX_UNDO_PAGES = 50

/** Records the page before an edit for undo, applies the new page and queues its local draft. */
internal fun updateCurrentPage(
    page: MutableState<JournalPage>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    onLocalPageChanged: (JournalPage) -> Unit,
    repository: SharedJournalRepository?,
    accountId: String,
    newPage: JournalPage,
) {
    val previous = page.value
    // An unchanged page records no undo step and queues no draft. The comparison runs before the
    // timestamp is set, so a fresh updatedAt cannot make two equal pages look different.
    if (newPage == previous) return
    val edited = newPage.copy(updatedAt = System.currentTimeMillis())
    // The page before the edit is pushed onto undo. A new edit makes every redo entry stale, so
    // the next line empties redo.
    undoHistory.value = (undoHistory.value + previous).takeLast(MAX_UNDO_PAGES)
    redoHistory.value = emptyList()
    // The host callback and the draft store both get the stamped page, the same value that page
    // now holds.
    page.value = edited
    hasUnsavedLocalChanges.value = true
    onLocalPageChanged(edited)
    // With a null repository the page and the histories still change, but no local draft is
    // queued.
    repository?.scheduleLocalDraftSave(edited, accountId)
}

/** The brush undoes its own strokes of this session; every other tool the page's edits. */
internal fun canUndoCurrentTool(brushActive: Boolean, brushHistory: JournalBrushHistory, undoHistory: List<JournalPage>) =
    if (brushActive) brushHistory.canUndo else undoHistory.isNotEmpty()

/**
 * Mirrors canUndoCurrentTool. The brush asks its session history; every other tool checks whether
 * the page redo list is empty.
 */
internal fun canRedoCurrentTool(brushActive: Boolean, brushHistory: JournalBrushHistory, redoHistory: List<JournalPage>) =
    if (brushActive) brushHistory.canRedo else redoHistory.isNotEmpty()

/** Undoes ([redo] false) or redoes the last edit of the tool in hand and queues the page's draft. */
internal fun undoCurrentTool(
    redo: Boolean,
    brushActive: Boolean,
    brushHistory: MutableState<JournalBrushHistory>,
    page: MutableState<JournalPage>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    onLocalPageChanged: (JournalPage) -> Unit,
    repository: SharedJournalRepository,
    accountId: String,
    editingTextElement: MutableState<PageElement.TextElement?>,
    selectedElementId: MutableState<String?>,
) {
    val previous = page.value
    val restored = if (brushActive) {
        // The brush history builds the restored page itself from the current one. A null result
        // means there is nothing to undo or redo, and the call returns before any state is
        // touched. This path leaves the page undo and redo lists unchanged.
        val result = (if (redo) brushHistory.value.redo(previous, accountId) else brushHistory.value.undo(previous, accountId)) ?: return
        brushHistory.value = result.history
        result.page
    } else {
        // Undo pops from undoHistory and pushes the current page onto redoHistory; redo swaps the
        // two roles. For example, with undo [A, B] and current page C, undo leaves undo [A],
        // appends C to redo and restores B.
        val (from, to) = if (redo) redoHistory to undoHistory else undoHistory to redoHistory
        val last = from.value.lastOrNull() ?: return
        from.value = from.value.dropLast(1)
        to.value = (to.value + previous).takeLast(MAX_UNDO_PAGES)
        last
    }
    // The restored page may lack the element being edited or selected. Both are cleared so they do
    // not point at an id that may be gone.
    editingTextElement.value = null
    selectedElementId.value = null
    // The page is written directly, not through updateCurrentPage. That function would push onto
    // undo and clear redo, which would undo the swap done above.
    val edited = restored.copy(updatedAt = System.currentTimeMillis())
    page.value = edited
    hasUnsavedLocalChanges.value = true
    onLocalPageChanged(edited)
    repository.scheduleLocalDraftSave(edited, accountId)
}

/**
 * Maps the stored tool name back to the enum. A null or unknown name yields NONE.
 */
internal fun activeEditorTool(activeEditorToolName: MutableState<String?>): JournalEditorTool =
    JournalEditorTool.entries.firstOrNull { it.name == activeEditorToolName.value } ?: JournalEditorTool.NONE

/** Switching tools starts a new brush session, so strokes of the old one are dropped. */
internal fun setActiveEditorTool(
    activeEditorToolName: MutableState<String?>,
    brushSessionGeneration: MutableState<Long>,
    brushConfirmationPending: MutableState<Boolean>,
    brushBackPending: MutableState<Boolean>,
    tool: JournalEditorTool,
) {
    // Choosing the tool already in hand returns here. The brush generation is not bumped, so
    // strokes still committing for that session are kept.
    if (activeEditorTool(activeEditorToolName) == tool) return
    activeEditorToolName.value = tool.name
    // finishBrushStroke drops any commit whose token carries an older generation, so a stroke that
    // finishes after this switch never lands. Both pending brush flags are cleared with it.
    brushSessionGeneration.value += 1
    brushConfirmationPending.value = false
    brushBackPending.value = false
}

internal fun setEditorTool(
    activeEditorToolNameState: MutableState<String?>,
    brushHistoryState: MutableState<JournalBrushHistory>,
    brushSessionGenerationState: MutableState<Long>,
    brushConfirmationPendingState: MutableState<Boolean>,
    brushBackPendingState: MutableState<Boolean>,
    tool: JournalEditorTool,
) {
    // When the tool really changes, the brush history is reset for a new session before switching.
    // This matches the generation bump in setActiveEditorTool, so brush undo cannot reach strokes
    // of the old session.
    if (activeEditorTool(activeEditorToolNameState) != tool) {
        brushHistoryState.value = brushHistoryState.value.resetForNewSession()
    }
    setActiveEditorTool(activeEditorToolNameState, brushSessionGenerationState, brushConfirmationPendingState, brushBackPendingState, tool)
}

/** A lock taken and released at once: it returns when no admitted brush commit holds the gate. */
internal suspend fun Mutex.awaitBrushCommitDrain() {
    // lock suspends until the current holder releases the gate. The immediate unlock leaves the
    // gate free again, so the caller only waits and holds nothing afterwards.
    lock()
    unlock()
}

internal fun updateEditingTextElement(
    onLocalPageChanged: (JournalPage) -> Unit,
    repository: SharedJournalRepository,
    currentAccountId: String,
    onRecentTextStyleChanged: (JournalRecentTextStyle) -> Unit,
    editingTextElementState: MutableState<PageElement.TextElement?>,
    currentPageState: MutableState<JournalPage>,
    hasUnsavedLocalChangesState: MutableState<Boolean>,
    textElement: PageElement.TextElement,
) {
    // An identical draft returns early, so no extra draft save is queued for it.
    if (editingTextElementState.value == textElement) return
    // Only the draft holder and the unsaved flag change here. The page and its undo list stay as
    // they are until commitTextEditing turns the whole typing session into one undo step.
    editingTextElementState.value = textElement
    hasUnsavedLocalChangesState.value = true
    // Each typing change also becomes the recent text style, which beginTextEditing applies to the
    // next new text element.
    onRecentTextStyleChanged(textElement.toJournalRecentTextStyle())
    // The draft reaches the host and the local draft store merged into the page; the page itself
    // takes it when the edit is committed.
    val draftPage = journalExportSnapshot(currentPageState.value, textElement)
    onLocalPageChanged(draftPage)
    repository.scheduleLocalDraftSave(draftPage, currentAccountId)
}

/** Ends text editing: a non-blank draft is written into the page, a blank one is removed. */
internal fun commitTextEditing(
    currentAccountId: String,
    onLocalPageChanged: (JournalPage) -> Unit,
    editingTextElementState: MutableState<PageElement.TextElement?>,
    currentPageState: MutableState<JournalPage>,
    textCursorRequestState: MutableState<JournalTextCursorRequest?>,
    undoHistoryState: MutableState<List<JournalPage>>,
    redoHistoryState: MutableState<List<JournalPage>>,
    hasUnsavedLocalChangesState: MutableState<Boolean>,
    repository: SharedJournalRepository?,
    selectedElementIdState: MutableState<String?>,
    editorLifecycleToken: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    scope: CoroutineScope,
    latestSurfaceActive: () -> Boolean,
    snackbarHostState: SnackbarHostState,
) {
    // With no text in editing there is nothing to commit. Save, tool and gesture paths rely on
    // this early return when they call it unconditionally.
    val draft = editingTextElementState.value ?: return
    // Editing ends before the page changes: the draft holder and its cursor request are cleared
    // first.
    editingTextElementState.value = null
    textCursorRequestState.value = null
    // A blank draft does not stay on the page, so if it was the selection, the selection is
    // dropped too.
    if (selectedElementIdState.value == draft.id && draft.text.isBlank()) selectedElementIdState.value = null
    // The merged snapshot goes through updateCurrentPage, so a draft that changed nothing leaves
    // no undo step.
    updateCurrentPage(
        currentPageState, undoHistoryState, redoHistoryState, hasUnsavedLocalChangesState,
        onLocalPageChanged, repository, currentAccountId,
        journalExportSnapshot(currentPageState.value, draft),
    )
}

internal fun deleteTextEditing(
    keyboardController: SoftwareKeyboardController?,
    editingTextElement: MutableState<PageElement.TextElement?>,
    currentPage: MutableState<JournalPage>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    onLocalPageChanged: (JournalPage) -> Unit,
    repository: SharedJournalRepository,
    currentAccountId: String,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    scope: CoroutineScope,
    latestSurfaceActive: () -> Boolean,
    snackbarHostState: SnackbarHostState,
    selectedElementId: MutableState<String?>,
) {
    // Without a draft there is nothing to delete.
    val draft = editingTextElement.value ?: return
    keyboardController?.hide()
    editingTextElement.value = null
    // The selection is cleared only when it points at the draft being removed.
    if (selectedElementId.value == draft.id) selectedElementId.value = null
    // The removal goes through updateCurrentPage, so it is one undo step and undo brings the
    // element back.
    updateCurrentPage(
        currentPage, undoHistory, redoHistory, hasUnsavedLocalChanges, onLocalPageChanged, repository,
        currentAccountId, currentPage.value.withoutElement(draft.id),
    )
}

/** Starts a new text element in the recent text style at [request]. */
internal fun beginTextEditing(
    recentTextStyle: JournalRecentTextStyle,
    accountId: String,
    editingTextElement: MutableState<PageElement.TextElement?>,
    onLocalPageChanged: (JournalPage) -> Unit,
    currentPage: MutableState<JournalPage>,
    textCursorRequest: MutableState<JournalTextCursorRequest?>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    repository: SharedJournalRepository?,
    selectedElementId: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    scope: CoroutineScope,
    latestSurfaceActive: () -> Boolean,
    snackbarHostState: SnackbarHostState,
    activeEditorToolName: MutableState<String?>,
    brushSessionGeneration: MutableState<Long>,
    brushConfirmationPending: MutableState<Boolean>,
    brushBackPending: MutableState<Boolean>,
    request: PendingInsert,
) {
    // Any text already being edited is committed first, so starting a new element never loses the
    // old draft.
    commitTextEditing(
        accountId, onLocalPageChanged, editingTextElement, currentPage, textCursorRequest, undoHistory,
        redoHistory, hasUnsavedLocalChanges, repository, selectedElementId, editorLifecycle,
        surfaceActiveState, scope, latestSurfaceActive, snackbarHostState,
    )
    // Putting the tool down ends a brush session, so no brush stroke can land while the new text
    // is being typed.
    setActiveEditorTool(activeEditorToolName, brushSessionGeneration, brushConfirmationPending, brushBackPending, JournalEditorTool.NONE)
    // The draft starts with empty text on the page's next z index, so it sits above the existing
    // elements. The account id is trimmed, as it is for every element created in this code.
    val draft = recentTextStyle.applyTo(
        PageElement.TextElement(
            ownerAccountId = accountId.trim(),
            x = request.x,
            y = request.y,
            zIndex = currentPage.value.nextZIndex(),
            text = "",
        ),
    )
    // The draft is only held and selected here. It is not yet in the page; it reaches the page
    // merged through updateEditingTextElement or commitTextEditing.
    editingTextElement.value = draft
    selectedElementId.value = draft.id
}

/** The toolbar's add-text: a new element below the page's lowest one, inside the page. */
internal fun editScreenBeginTextEditing(
    recentTextStyle: JournalRecentTextStyle,
    currentAccountId: String,
    editingTextElement: MutableState<PageElement.TextElement?>,
    onLocalPageChanged: (JournalPage) -> Unit,
    currentPage: MutableState<JournalPage>,
    textCursorRequest: MutableState<JournalTextCursorRequest?>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    repository: SharedJournalRepository?,
    selectedElementId: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    scope: CoroutineScope,
    latestSurfaceActive: () -> Boolean,
    snackbarHostState: SnackbarHostState,
    activeEditorToolName: MutableState<String?>,
    brushSessionGeneration: MutableState<Long>,
    brushConfirmationPending: MutableState<Boolean>,
    brushBackPending: MutableState<Boolean>,
) {
    val page = currentPage.value
    // Format elements are skipped when finding the lowest bottom edge, and the new text goes 24
    // units below it. With bottoms at 300 and 520 this gives 544; an empty page gives 24.
    val below = (page.elements.filterNot { it is PageElement.FormatElement }.maxOfOrNull { it.y + it.height } ?: 0f) + 24f
    // The point is clamped inside the page. On a page 800 high, y may range from 0 to 620, so 544
    // is kept; a page under 180 high clamps y to 0. x is 48 unless the page is narrower than that.
    beginTextEditing(
        recentTextStyle, currentAccountId, editingTextElement, onLocalPageChanged, currentPage, textCursorRequest,
        undoHistory, redoHistory, hasUnsavedLocalChanges, repository, selectedElementId, editorLifecycle,
        surfaceActiveState, scope, latestSurfaceActive, snackbarHostState, activeEditorToolName,
        brushSessionGeneration, brushConfirmationPending, brushBackPending,
        PendingInsert(48f.coerceAtMost(page.canvasWidth), below.coerceIn(0f, (page.canvasHeight - 180f).coerceAtLeast(0f))),
    )
}

internal fun selectStickerAsset(
    activeEditorToolName: MutableState<String?>,
    accountId: String,
    onLocalPageChanged: (JournalPage) -> Unit,
    editingTextElement: MutableState<PageElement.TextElement?>,
    currentPage: MutableState<JournalPage>,
    textCursorRequest: MutableState<JournalTextCursorRequest?>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    repository: SharedJournalRepository,
    selectedElementId: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    scope: CoroutineScope,
    latestSurfaceActive: () -> Boolean,
    snackbarHostState: SnackbarHostState,
    pendingInsert: MutableState<PendingInsert?>,
    brushSessionGeneration: MutableState<Long>,
    brushConfirmationPending: MutableState<Boolean>,
    brushBackPending: MutableState<Boolean>,
    asset: PelvaniaStickerAsset,
) {
    // On an inactive surface the pick is ignored before any state changes.
    if (!latestSurfaceActive()) return
    // Text being edited is committed first, and the sticker is placed on the page that results.
    commitTextEditing(
        accountId, onLocalPageChanged, editingTextElement, currentPage, textCursorRequest, undoHistory,
        redoHistory, hasUnsavedLocalChanges, repository, selectedElementId, editorLifecycle,
        surfaceActiveState, scope, latestSurfaceActive, snackbarHostState,
    )
    val page = currentPage.value
    // The sticker is built at the origin first so its default width and height are known before it
    // is centred.
    val sticker = PageElement.StickerElement(
        ownerAccountId = accountId.trim(),
        x = 0f,
        y = 0f,
        zIndex = page.nextZIndex(),
        stickerId = asset.id,
        label = asset.label,
        assetName = asset.fileName,
    )
    // Centred on the pending insert point, or on the page when there is none.
    val at = pendingInsert.value ?: PendingInsert(page.canvasWidth / 2f, page.canvasHeight / 2f)
    // For example, at (400, 300) a 120 by 80 sticker goes to (340, 260). At (10, 10) the negative
    // position clamps to 0. On a page narrower than the sticker, the upper bound falls to 0.
    val placed = sticker.copy(
        x = (at.x - sticker.width / 2f).coerceIn(0f, (page.canvasWidth - sticker.width).coerceAtLeast(0f)),
        y = (at.y - sticker.height / 2f).coerceIn(0f, (page.canvasHeight - sticker.height).coerceAtLeast(0f)),
    )
    // The insert point is used once, so the next sticker without a new point is centred on the
    // page.
    pendingInsert.value = null
    updateCurrentPage(currentPage, undoHistory, redoHistory, hasUnsavedLocalChanges, onLocalPageChanged, repository, accountId, page.withElement(placed))
    selectedElementId.value = placed.id
    // The sticker tool becomes active after placing, with the new sticker selected.
    setActiveEditorTool(activeEditorToolName, brushSessionGeneration, brushConfirmationPending, brushBackPending, JournalEditorTool.STICKER)
}

/** Places the sticker after the one placed last, going round the set. */
internal fun addNextSticker(
    nextStickerIndex: MutableState<Int>,
    currentAccountId: String,
    onLocalPageChanged: (JournalPage) -> Unit,
    editingTextElement: MutableState<PageElement.TextElement?>,
    currentPage: MutableState<JournalPage>,
    textCursorRequest: MutableState<JournalTextCursorRequest?>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    repository: SharedJournalRepository,
    selectedElementId: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    scope: CoroutineScope,
    latestSurfaceActive: LatestSurfaceActive,
    snackbarHostState: SnackbarHostState,
    pendingInsert: MutableState<PendingInsert?>,
    activeEditorToolName: MutableState<String?>,
    brushSessionGeneration: MutableState<Long>,
    brushConfirmationPending: MutableState<Boolean>,
    brushBackPending: MutableState<Boolean>,
) {
    // With no assets there is nothing to cycle through.
    if (pelvaniaStickerAssets.isEmpty()) return
    // mod keeps the index in range even after the stored counter has run past the size. With 5
    // assets and a counter of 7, index 2 is used and 3 is stored. A stored 5 wraps to index 0 on
    // the next call.
    val index = nextStickerIndex.value.mod(pelvaniaStickerAssets.size)
    nextStickerIndex.value = index + 1
    // The StickerAssetSelected action, built from the same state holders, is invoked with the
    // chosen asset.
    StickerAssetSelected(
        activeEditorToolName, currentAccountId, onLocalPageChanged, editingTextElement, currentPage,
        textCursorRequest, undoHistory, redoHistory, hasUnsavedLocalChanges, repository, selectedElementId,
        editorLifecycle, surfaceActiveState, scope, latestSurfaceActive, snackbarHostState, pendingInsert,
        brushSessionGeneration, brushConfirmationPending, brushBackPending,
    )(pelvaniaStickerAssets[index])
}

/** Opens the system photo picker; its result is placed by the screen's picker callback. */
internal fun launchImagePicker(
    latestSurfaceActive: () -> Boolean,
    imagePickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    currentAccountId: String,
    onLocalPageChanged: (JournalPage) -> Unit,
    editingTextElement: MutableState<PageElement.TextElement?>,
    currentPage: MutableState<JournalPage>,
    textCursorRequest: MutableState<JournalTextCursorRequest?>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    repository: SharedJournalRepository,
    selectedElementId: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    activeEditorToolName: MutableState<String?>,
    brushSessionGeneration: MutableState<Long>,
    brushConfirmationPending: MutableState<Boolean>,
    brushBackPending: MutableState<Boolean>,
    pendingInsert: MutableState<PendingInsert?>,
    replacingImageElementId: MutableState<String?>,
    elementIdToReplace: String? = null,
    insertAt: PendingInsert? = null,
) {
    // On an inactive surface the picker is not opened.
    if (!latestSurfaceActive()) return
    // Text being edited is committed before the system picker takes over the screen.
    commitTextEditing(
        currentAccountId, onLocalPageChanged, editingTextElement, currentPage, textCursorRequest, undoHistory,
        redoHistory, hasUnsavedLocalChanges, repository, selectedElementId, editorLifecycle,
        surfaceActiveState, scope, latestSurfaceActive, snackbarHostState,
    )
    // A plain insert passes null here, which clears any replace target left from an earlier call.
    replacingImageElementId.value = elementIdToReplace
    // When no new point is given, any insert point already pending is kept.
    if (insertAt != null) pendingInsert.value = insertAt
    setActiveEditorTool(activeEditorToolName, brushSessionGeneration, brushConfirmationPending, brushBackPending, JournalEditorTool.MEDIA)
    // The request allows both images and videos.
    imagePickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
}

/** Picks a new image for the selected media element, which keeps its place on the page. */
internal fun replaceSelectedMedia(
    currentAccountId: String,
    editingTextElementState: MutableState<PageElement.TextElement?>,
    selectedElementIdState: MutableState<String?>,
    currentPageState: MutableState<JournalPage>,
    latestSurfaceActive: () -> Boolean,
    imagePickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onLocalPageChanged: (JournalPage) -> Unit,
    textCursorRequestState: MutableState<JournalTextCursorRequest?>,
    undoHistoryState: MutableState<List<JournalPage>>,
    redoHistoryState: MutableState<List<JournalPage>>,
    hasUnsavedLocalChangesState: MutableState<Boolean>,
    repository: SharedJournalRepository,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    activeEditorToolNameState: MutableState<String?>,
    brushSessionGenerationState: MutableState<Long>,
    brushConfirmationPendingState: MutableState<Boolean>,
    brushBackPendingState: MutableState<Boolean>,
    pendingInsertState: MutableState<PendingInsert?>,
    replacingImageElementIdState: MutableState<String?>,
) {
    // Only an image or video element owned by this account can be replaced. Any other selection,
    // or no selection, returns without opening the picker.
    val selected = currentPageState.value.elements.firstOrNull { it.id == selectedElementIdState.value }
        ?.takeIf { (it is PageElement.ImageElement || it is PageElement.VideoElement) && it.isOwnedBy(currentAccountId) }
        ?: return
    launchImagePicker(
        latestSurfaceActive, imagePickerLauncher, currentAccountId, onLocalPageChanged, editingTextElementState,
        currentPageState, textCursorRequestState, undoHistoryState, redoHistoryState, hasUnsavedLocalChangesState,
        repository, selectedElementIdState, editorLifecycle, surfaceActiveState, scope, snackbarHostState,
        activeEditorToolNameState, brushSessionGenerationState, brushConfirmationPendingState, brushBackPendingState,
        pendingInsertState, replacingImageElementIdState, elementIdToReplace = selected.id,
    )
}

private fun reorderSelectedElement(
    currentAccountId: String,
    editingTextElementState: MutableState<PageElement.TextElement?>,
    selectedElementIdState: MutableState<String?>,
    currentPageState: MutableState<JournalPage>,
    undoHistoryState: MutableState<List<JournalPage>>,
    redoHistoryState: MutableState<List<JournalPage>>,
    hasUnsavedLocalChangesState: MutableState<Boolean>,
    onLocalPageChanged: (JournalPage) -> Unit,
    repository: SharedJournalRepository,
    reorder: JournalPage.(String) -> JournalPage,
) {
    // Without a selection there is nothing to reorder.
    val id = selectedElementIdState.value ?: return
    // A text element in editing moves with the draft merged, so the draft is not lost.
    val page = journalExportSnapshot(currentPageState.value, editingTextElementState.value?.takeIf { it.id == id })
    // Elements of other accounts, and ids missing from the page, are not reordered.
    val target = page.elements.firstOrNull { it.id == id }?.takeIf { it.isOwnedBy(currentAccountId) } ?: return
    val reordered = page.reorder(target.id)
    // The draft is refreshed from the reordered page so its z index matches. Otherwise the old
    // draft would carry the previous order back into the page at its next commit.
    if (editingTextElementState.value?.id == id) {
        editingTextElementState.value = reordered.elements.firstOrNull { it.id == id } as? PageElement.TextElement
    }
    // The page here includes the draft's text, so reordering also writes the draft into the page
    // within this one undo step.
    updateCurrentPage(currentPageState, undoHistoryState, redoHistoryState, hasUnsavedLocalChangesState, onLocalPageChanged, repository, currentAccountId, reordered)
}

/**
 * Moves the selected element to the top of the stacking order through the shared reorder path.
 */
internal fun bringSelectedElementToFront(
    currentAccountId: String,
    editingTextElementState: MutableState<PageElement.TextElement?>,
    selectedElementIdState: MutableState<String?>,
    currentPageState: MutableState<JournalPage>,
    undoHistoryState: MutableState<List<JournalPage>>,
    redoHistoryState: MutableState<List<JournalPage>>,
    hasUnsavedLocalChangesState: MutableState<Boolean>,
    onLocalPageChanged: (JournalPage) -> Unit,
    repository: SharedJournalRepository,
) = reorderSelectedElement(
    currentAccountId, editingTextElementState, selectedElementIdState, currentPageState, undoHistoryState,
    redoHistoryState, hasUnsavedLocalChangesState, onLocalPageChanged, repository, JournalPage::withElementAtFront,
)

/**
 * Moves the selected element to the bottom of the stacking order through the shared reorder path.
 */
internal fun sendSelectedElementToBack(
    currentAccountId: String,
    editingTextElementState: MutableState<PageElement.TextElement?>,
    selectedElementIdState: MutableState<String?>,
    currentPageState: MutableState<JournalPage>,
    undoHistoryState: MutableState<List<JournalPage>>,
    redoHistoryState: MutableState<List<JournalPage>>,
    hasUnsavedLocalChangesState: MutableState<Boolean>,
    onLocalPageChanged: (JournalPage) -> Unit,
    repository: SharedJournalRepository,
) = reorderSelectedElement(
    currentAccountId, editingTextElementState, selectedElementIdState, currentPageState, undoHistoryState,
    redoHistoryState, hasUnsavedLocalChangesState, onLocalPageChanged, repository, JournalPage::withElementAtBack,
)

/** Removes the selected element when this account owns it; editing and the tool end with it. */
internal fun deleteSelectedElement(
    currentAccountId: String,
    editingTextElementState: MutableState<PageElement.TextElement?>,
    selectedElementIdState: MutableState<String?>,
    currentPageState: MutableState<JournalPage>,
    undoHistoryState: MutableState<List<JournalPage>>,
    redoHistoryState: MutableState<List<JournalPage>>,
    hasUnsavedLocalChangesState: MutableState<Boolean>,
    onLocalPageChanged: (JournalPage) -> Unit,
    repository: SharedJournalRepository,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    scope: CoroutineScope,
    latestSurfaceActive: () -> Boolean,
    snackbarHostState: SnackbarHostState,
    activeEditorToolNameState: MutableState<String?>,
    brushSessionGenerationState: MutableState<Long>,
    brushConfirmationPendingState: MutableState<Boolean>,
    brushBackPendingState: MutableState<Boolean>,
) {
    // Without a selection nothing happens. The surface check comes after it, so an inactive
    // surface keeps its selection.
    val id = selectedElementIdState.value ?: return
    if (!latestSurfaceActive()) return
    // A draft of the deleted element is dropped without being committed, so its text is not merged
    // back.
    if (editingTextElementState.value?.id == id) editingTextElementState.value = null
    selectedElementIdState.value = null
    // deleteOwnedHandnoteElement receives the account id, so ownership is decided there. The
    // selection is cleared even when the page comes back unchanged.
    updateCurrentPage(
        currentPageState, undoHistoryState, redoHistoryState, hasUnsavedLocalChangesState, onLocalPageChanged,
        repository, currentAccountId, currentPageState.value.deleteOwnedHandnoteElement(id, currentAccountId),
    )
    // The tool is put down after deleting, which also ends any brush session.
    setActiveEditorTool(activeEditorToolNameState, brushSessionGenerationState, brushConfirmationPendingState, brushBackPendingState, JournalEditorTool.NONE)
}

/**
 * Adds a finished stroke (or erases along it) once its commit is admitted through the brush gate;
 * a stroke of another page, editor or brush session is dropped. The gate is settled either way.
 */
internal suspend fun finishBrushStroke(
    accountId: String,
    editorInstance: Any,
    currentPage: MutableState<JournalPage>,
    brushSessionGeneration: MutableState<Long>,
    activeEditorToolName: MutableState<String?>,
    brushToolName: MutableState<String>,
    brushStyleName: MutableState<String>,
    brushColorRoleName: MutableState<String>,
    brushStrokeWidth: MutableState<Float>,
    brushOpacity: MutableState<Float>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    onLocalPageChanged: (JournalPage) -> Unit,
    repository: SharedJournalRepository,
    brushHistory: MutableState<JournalBrushHistory>,
    scope: CoroutineScope,
    persistenceMutex: Mutex,
    latestSurfaceActive: () -> Boolean,
    snackbarHostState: SnackbarHostState,
    selectedElementId: MutableState<String?>,
    commit: JournalBrushCommit,
) {
    val token = commit.token
    // A refused admission returns at once. From here on, the finally block settles the gate on
    // every path, including the early returns inside.
    if (!token.gate.awaitAdmission()) return
    try {
        val page = currentPage.value
        // Each check ties the commit to the state it was drawn in: the same editor object, the
        // same page, the same brush session, and the brush still in hand. A commit with no points
        // is dropped as well.
        if (!latestSurfaceActive() || token.editorInstance !== editorInstance || token.pageId != page.id ||
            token.sessionGeneration != brushSessionGeneration.value || commit.points.isEmpty() ||
            activeEditorTool(activeEditorToolName) != JournalEditorTool.BRUSH
        ) {
            return
        }
        val next = when (token.tool) {
            JournalBrushTool.DRAW -> {
                // Points closer together than a quarter of the stroke width are thinned out; a
                // width of 8 gives a minimum distance of 2.
                val points = simplifyJournalStroke(commit.points, minimumDistance = token.strokeWidth / 4f)
                // The element's box is the stroke's bounds grown by the stroke width; its points are
                // kept relative to that box.
                val pad = token.strokeWidth
                // Points from (100, 50) to (200, 80) with width 8 give a box at (92, 42) sized 116
                // by 46. The first point is then stored as (8, 8).
                val left = points.minOf { it.x } - pad
                val top = points.minOf { it.y } - pad
                page.withElement(
                    PageElement.BrushElement(
                        ownerAccountId = accountId.trim(),
                        x = left,
                        y = top,
                        width = points.maxOf { it.x } + pad - left,
                        height = points.maxOf { it.y } + pad - top,
                        zIndex = page.nextZIndex(),
                        points = points.map { JournalStrokePoint(it.x - left, it.y - top) },
                        brushStyle = token.style,
                        colorRole = token.colorRole,
                        strokeWidth = token.strokeWidth,
                        opacity = token.opacity,
                    ),
                )
            }
            // Erasing uses the stroke width as its radius and passes the account id along with the
            // points.
            JournalBrushTool.ERASE -> page.eraseBrushElements(commit.points, accountId, radius = token.strokeWidth)
        }
        // An erase that hit nothing leaves the page equal, so no history is recorded.
        if (next == page) return
        // The brush history records the page before and after so brush undo can step back.
        // updateCurrentPage below also pushes the old page onto the page undo list.
        brushHistory.value = brushHistory.value.record(page, next, accountId)
        // The selection is cleared because the stroke has just changed the page under it.
        selectedElementId.value = null
        updateCurrentPage(currentPage, undoHistory, redoHistory, hasUnsavedLocalChanges, onLocalPageChanged, repository, accountId, next)
    } finally {
        token.gate.settle()
    }
}

/** Counts a commit out once, when its token is still among the editor's active commits. */
internal fun settleBrushCommit(
    editorInstance: Any,
    currentPage: MutableState<JournalPage>,
    activeBrushCommitIds: MutableState<Set<Long>>,
    brushCommitCount: MutableIntState,
    token: JournalBrushCommitToken,
) {
    // The gate is settled first, and on every call, whatever the checks below decide.
    token.gate.settle()
    // A token from another editor, or one already removed from the set, is not counted again.
    // Settling the same commit twice therefore lowers the count only once.
    if (token.editorInstance !== editorInstance || token.commitId !in activeBrushCommitIds.value) return
    activeBrushCommitIds.value = activeBrushCommitIds.value - token.commitId
    // The count never goes below zero.
    brushCommitCount.intValue = (brushCommitCount.intValue - 1).coerceAtLeast(0)
}

/** Writes the page when it differs from the persisted copy; returns the page that now stands. */
internal suspend fun editScreenPersistIfNeeded(
    brushCommitGateMutex: Mutex,
    currentAccountId: String,
    onLocalPageChanged: (JournalPage) -> Unit,
    editingTextElement: MutableState<PageElement.TextElement?>,
    currentPage: MutableState<JournalPage>,
    textCursorRequest: MutableState<JournalTextCursorRequest?>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    repository: SharedJournalRepository,
    selectedElementId: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    scope: CoroutineScope,
    latestSurfaceActive: () -> Boolean,
    snackbarHostState: SnackbarHostState,
    persistedPage: MutableState<JournalPage>,
    persistenceMutex: Mutex,
    onSaved: (JournalPage) -> Unit,
    brushCommitCount: MutableIntState,
): JournalPage {
    // Waits for admitted brush commits to finish, so the page read below includes their strokes.
    brushCommitGateMutex.awaitBrushCommitDrain()
    // Text being edited is merged into the page before the save reads it.
    commitTextEditing(
        currentAccountId, onLocalPageChanged, editingTextElement, currentPage, textCursorRequest, undoHistory,
        redoHistory, hasUnsavedLocalChanges, repository, selectedElementId, editorLifecycle, surfaceActiveState,
        scope, latestSurfaceActive, snackbarHostState,
    )
    // Holding persistenceMutex keeps two saves from writing at once. A second caller waits, then
    // compares against the page the first one stored.
    return persistenceMutex.withLock {
        val page = currentPage.value
        // When nothing changed since the last write, the current page is returned without calling
        // the repository.
        if (page == persistedPage.value && !hasUnsavedLocalChanges.value) return@withLock page
        // Whatever the repository returns becomes the persisted copy.
        val saved = repository.savePage(page, currentAccountId)
        persistedPage.value = saved
        // A page edited during the save keeps its newer content and stays unsaved.
        if (currentPage.value == page) {
            currentPage.value = saved
            hasUnsavedLocalChanges.value = false
        }
        // onSaved gets the saved page whether or not currentPage took it.
        onSaved(saved)
        saved
    }
}

/**
 * Saves the page (local first, then the remote sync) once no save or brush commit runs; with
 * [closeAfterSave] the editor leaves after a save that the surface still shows.
 */
internal fun savePage(
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    brushCommitCountState: MutableIntState,
    latestSurfaceActive: () -> Boolean,
    brushCommitGateMutex: Mutex,
    nextSaveOperationIdState: MutableState<Long>,
    activeSaveOperationIdState: MutableState<Long?>,
    currentAccountId: String,
    onLocalPageChanged: (JournalPage) -> Unit,
    editingTextElementState: MutableState<PageElement.TextElement?>,
    currentPageState: MutableState<JournalPage>,
    textCursorRequestState: MutableState<JournalTextCursorRequest?>,
    undoHistoryState: MutableState<List<JournalPage>>,
    redoHistoryState: MutableState<List<JournalPage>>,
    hasUnsavedLocalChangesState: MutableState<Boolean>,
    repository: SharedJournalRepository,
    selectedElementIdState: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    persistenceMutex: Mutex,
    onSaved: (JournalPage) -> Unit,
    persistedPageState: MutableState<JournalPage>,
    onBack: () -> Unit,
    closeAfterSave: Boolean,
) {
    // A save already running, counted brush commits or an inactive surface make this call do
    // nothing.
    if (savingState.value || brushCommitCountState.intValue > 0 || !latestSurfaceActive()) return
    savingState.value = true
    // Each save gets a new id, for example 4 becomes 5. The steps after the save, and the finally
    // block, act only while this id is still the active one, so an older coroutine never clears a
    // newer operation's flags.
    val operationId = nextSaveOperationIdState.value + 1
    nextSaveOperationIdState.value = operationId
    activeSaveOperationIdState.value = operationId
    scope.launch {
        try {
            editScreenPersistIfNeeded(
                brushCommitGateMutex, currentAccountId, onLocalPageChanged, editingTextElementState, currentPageState,
                textCursorRequestState, undoHistoryState, redoHistoryState, hasUnsavedLocalChangesState, repository,
                selectedElementIdState, editorLifecycle, surfaceActiveState, scope, latestSurfaceActive,
                snackbarHostState, persistedPageState, persistenceMutex, onSaved, brushCommitCountState,
            )
            // If the save finishes after the surface went away, or after another operation took
            // the id, the editor is not closed.
            if (!latestSurfaceActive() || activeSaveOperationIdState.value != operationId) return@launch
            if (closeAfterSave) onBack()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine ends cancelled instead of reporting a save
            // failure.
            throw error
        } catch (error: Exception) {
            // A failure shows a snackbar whose text releaseUiFailureMessage builds from the error
            // and a fixed message. currentPage and the unsaved flag are left as they were.
            if (latestSurfaceActive()) {
                snackbarHostState.showSnackbar(releaseUiFailureMessage(error, "手记暂时保存失败，内容仍保留在本机。"))
            }
        } finally {
            // The saving flag is cleared only by the coroutine whose id is still active.
            if (activeSaveOperationIdState.value == operationId) {
                activeSaveOperationIdState.value = null
                savingState.value = false
            }
        }
    }
}

/**
 * Each theme colour becomes an ARGB int. saveCanvasToGallery computes these once, before
 * launching, so the renderers get plain values fixed at the start of the export.
 */
internal fun ColorScheme.toJournalExportColors(): JournalExportColors = JournalExportColors(
    surface = surface.toArgb(),
    surfaceContainerLowest = surfaceContainerLowest.toArgb(),
    surfaceContainerHigh = surfaceContainerHigh.toArgb(),
    outlineVariant = outlineVariant.toArgb(),
    onSurface = onSurface.toArgb(),
    onSurfaceVariant = onSurfaceVariant.toArgb(),
    primary = primary.toArgb(),
    secondary = secondary.toArgb(),
    tertiary = tertiary.toArgb(),
    error = error.toArgb(),
)

/**
 * Exports the page, with the text in editing merged, as a PNG into the gallery. Before Android Q
 * the storage permission is asked first; the export runs as [exportJob] and can be cancelled.
 */
internal fun saveCanvasToGallery(
    latestSurfaceActive: () -> Boolean,
    context: Context,
    legacyGalleryPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    brushCommitCount: MutableIntState,
    copyingMedia: MutableState<Boolean>,
    exporting: MutableState<Boolean>,
    activeEditorToolName: MutableState<String?>,
    currentPage: MutableState<JournalPage>,
    editingTextElement: MutableState<PageElement.TextElement?>,
    currentAccountId: String,
    onLocalPageChanged: (JournalPage) -> Unit,
    textCursorRequest: MutableState<JournalTextCursorRequest?>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    repository: SharedJournalRepository,
    selectedElementId: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    exportState: MutableState<JournalExportState>,
    exportProgress: MutableState<Float>,
    exportGeneration: MutableState<Long>,
    colorScheme: ColorScheme,
    exportJob: MutableState<Job?>,
) {
    // A running save, media copy, export or brush commit, or an inactive surface, makes this call
    // do nothing.
    if (!latestSurfaceActive() || saving.value || copyingMedia.value || exporting.value || brushCommitCount.intValue > 0) return
    // Before Android Q, writing to the gallery needs WRITE_EXTERNAL_STORAGE. Without it the
    // permission is requested and this call ends, and the export starts only when it is invoked
    // again.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED
    ) {
        legacyGalleryPermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return
    }
    // The snapshot merges the text being edited and is taken once, so edits made during the export
    // are not in the image.
    val snapshot = journalExportSnapshot(currentPage.value, editingTextElement.value)
    // A page without content is not exported, and no export state changes.
    if (!snapshot.hasContent()) return
    // The generation identifies this export. A newer one, or cancellation bookkeeping, compares
    // against it.
    val generation = exportGeneration.value + 1
    exportGeneration.value = generation
    exporting.value = true
    exportState.value = JournalExportState.RUNNING
    exportProgress.value = 0f
    val colors = colorScheme.toJournalExportColors()
    // stillCurrent turns false once the surface goes away or a newer export raises the generation.
    // Progress updates, snackbars and the gallery saver all check it.
    val stillCurrent = { latestSurfaceActive() && exportGeneration.value == generation }
    exportJob.value = scope.launch {
        try {
            val plan = planJournalExport(snapshot)
            // When the plan requires video encoding, a file is encoded and then saved; otherwise
            // one bitmap is rendered and saved.
            if (plan.requiresOffMainVideoEncoding) {
                // Encoding progress is scaled into the range 0 to 0.9, so a report of 0.5 shows
                // 0.45.
                val file = exportJournalVideoFile(
                    context, snapshot, repository, colors, context.resources.displayMetrics.density, snapshot.canvasWidth.toInt(),
                    snapshot.canvasHeight.toInt(),
                ) { if (stillCurrent()) exportProgress.value = 0.9f * it }
                try {
                    JournalGallerySaver.save(context, JournalGallerySaveRequest.encodedFile(plan.mediaType, file, stillCurrent), stillCurrent)
                } finally {
                    // The encoded file is deleted whether the gallery save succeeds or throws.
                    file.delete()
                }
            } else {
            val bitmap = JournalBitmapExporter.render(
                context = context,
                page = snapshot,
                repository = repository,
                colors = colors,
                outputWidth = snapshot.canvasWidth.toInt(),
                outputHeight = snapshot.canvasHeight.toInt(),
                displayDensity = context.resources.displayMetrics.density,
            )
            // The bitmap path reports half progress between rendering and saving.
            if (stillCurrent()) exportProgress.value = 0.5f
            try {
                JournalGallerySaver.save(context, bitmap, shouldProceed = stillCurrent)
            } finally {
                // The bitmap is recycled in finally, so its pixels are released even when saving
                // throws.
                bitmap.recycle()
            }
            }
            // Full progress and the fixed success snackbar appear only for an export that is still
            // current.
            if (stillCurrent()) {
                exportProgress.value = 1f
                snackbarHostState.showSnackbar("已保存到相册")
            }
        } catch (error: CancellationException) {
            // Cancellation from cancelExport is rethrown; the finally block below still resets the
            // export state.
            throw error
        } catch (error: Exception) {
            // Other failures show a snackbar only while the export is still current.
            if (stillCurrent()) snackbarHostState.showSnackbar(releaseUiFailureMessage(error, "导出失败，请稍后重试。"))
        } finally {
            // Only the export whose generation is still current resets the shared flags, the state
            // and the job holder.
            if (exportGeneration.value == generation) {
                exporting.value = false
                exportState.value = JournalExportState.IDLE
                exportJob.value = null
            }
        }
    }
}

internal fun cancelExport(exportState: MutableState<JournalExportState>, exportJob: MutableState<Job?>) {
    // Cancelling needs a state that canCancelJournalExport accepts and a job in the holder. The
    // state stays CANCELLING until the job's finally block returns it to IDLE.
    if (!canCancelJournalExport(exportState.value)) return
    val job = exportJob.value ?: return
    exportState.value = JournalExportState.CANCELLING
    job.cancel()
}

// Saves the page, then hands the saved copy to [turn]; a busy editor or an inactive surface stays.
private fun turnPageAfterSave(
    scope: CoroutineScope,
    brushCommitCount: MutableIntState,
    latestSurfaceActive: () -> Boolean,
    brushCommitGateMutex: Mutex,
    deletingPage: MutableState<Boolean>,
    copyingMedia: MutableState<Boolean>,
    exporting: MutableState<Boolean>,
    currentAccountId: String,
    onLocalPageChanged: (JournalPage) -> Unit,
    editingTextElement: MutableState<PageElement.TextElement?>,
    currentPage: MutableState<JournalPage>,
    textCursorRequest: MutableState<JournalTextCursorRequest?>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    repository: SharedJournalRepository,
    selectedElementId: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    activeEditorToolName: MutableState<String?>,
    saving: MutableState<Boolean>,
    nextSaveOperationId: MutableState<Long>,
    activeSaveOperationId: MutableState<Long?>,
    persistedPage: MutableState<JournalPage>,
    persistenceMutex: Mutex,
    onSaved: (JournalPage) -> Unit,
    turn: suspend (JournalPage) -> Unit,
) {
    // A running save, page delete, media copy, export or brush commit makes the turn do nothing.
    if (saving.value || deletingPage.value || copyingMedia.value || exporting.value || brushCommitCount.intValue > 0) return
    if (!latestSurfaceActive()) return
    // The same operation id scheme as savePage keeps an older save from clearing a newer one's
    // flags.
    saving.value = true
    val operationId = nextSaveOperationId.value + 1
    nextSaveOperationId.value = operationId
    activeSaveOperationId.value = operationId
    scope.launch {
        try {
            val saved = editScreenPersistIfNeeded(
                brushCommitGateMutex, currentAccountId, onLocalPageChanged, editingTextElement, currentPage,
                textCursorRequest, undoHistory, redoHistory, hasUnsavedLocalChanges, repository, selectedElementId,
                editorLifecycle, surfaceActiveState, scope, latestSurfaceActive, snackbarHostState, persistedPage,
                persistenceMutex, onSaved, brushCommitCount,
            )
            // If the surface went away or another operation took the id, the page is not turned.
            if (!latestSurfaceActive() || activeSaveOperationId.value != operationId) return@launch
            selectedElementId.value = null
            // The tool name is written directly, not through setActiveEditorTool, so the brush
            // generation and the pending flags are left as they are.
            activeEditorToolName.value = JournalEditorTool.NONE.name
            // turn receives the page as saved, which is the current page when the save found
            // nothing new.
            turn(saved)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (latestSurfaceActive()) {
                snackbarHostState.showSnackbar(releaseUiFailureMessage(error, "手记暂时保存失败，内容仍保留在本机。"))
            }
        } finally {
            if (activeSaveOperationId.value == operationId) {
                activeSaveOperationId.value = null
                saving.value = false
            }
        }
    }
}

/** Turns to the next page after saving; an empty last page is not left forward. */
internal fun goToNextPage(
    scope: CoroutineScope,
    hasStoredNextPage: Boolean,
    brushCommitCount: MutableIntState,
    latestSurfaceActive: () -> Boolean,
    brushCommitGateMutex: Mutex,
    deletingPage: MutableState<Boolean>,
    copyingMedia: MutableState<Boolean>,
    exporting: MutableState<Boolean>,
    currentAccountId: String,
    onLocalPageChanged: (JournalPage) -> Unit,
    editingTextElement: MutableState<PageElement.TextElement?>,
    currentPage: MutableState<JournalPage>,
    textCursorRequest: MutableState<JournalTextCursorRequest?>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    repository: SharedJournalRepository,
    selectedElementId: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    activeEditorToolName: MutableState<String?>,
    saving: MutableState<Boolean>,
    nextSaveOperationId: MutableState<Long>,
    activeSaveOperationId: MutableState<Long?>,
    onNextPage: suspend (JournalPage) -> Unit,
    persistedPage: MutableState<JournalPage>,
    persistenceMutex: Mutex,
    onSaved: (JournalPage) -> Unit,
) {
    // With no stored next page, an empty current page (draft merged) does not turn forward, and
    // nothing is saved.
    if (!hasStoredNextPage && !journalExportSnapshot(currentPage.value, editingTextElement.value).hasContent()) return
    turnPageAfterSave(
        scope, brushCommitCount, latestSurfaceActive, brushCommitGateMutex, deletingPage, copyingMedia, exporting,
        currentAccountId, onLocalPageChanged, editingTextElement, currentPage, textCursorRequest, undoHistory,
        redoHistory, hasUnsavedLocalChanges, repository, selectedElementId, editorLifecycle, surfaceActiveState,
        snackbarHostState, activeEditorToolName, saving, nextSaveOperationId, activeSaveOperationId, persistedPage,
        persistenceMutex, onSaved, onNextPage,
    )
}

internal fun goToPreviousPage(
    scope: CoroutineScope,
    canGoPrevious: Boolean,
    brushCommitCount: MutableIntState,
    latestSurfaceActive: () -> Boolean,
    brushCommitGateMutex: Mutex,
    deletingPage: MutableState<Boolean>,
    copyingMedia: MutableState<Boolean>,
    exporting: MutableState<Boolean>,
    currentAccountId: String,
    onLocalPageChanged: (JournalPage) -> Unit,
    editingTextElement: MutableState<PageElement.TextElement?>,
    currentPage: MutableState<JournalPage>,
    textCursorRequest: MutableState<JournalTextCursorRequest?>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    repository: SharedJournalRepository,
    selectedElementId: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    activeEditorToolName: MutableState<String?>,
    saving: MutableState<Boolean>,
    nextSaveOperationId: MutableState<Long>,
    activeSaveOperationId: MutableState<Long?>,
    onPreviousPage: suspend () -> Unit,
    persistedPage: MutableState<JournalPage>,
    persistenceMutex: Mutex,
    onSaved: (JournalPage) -> Unit,
) {
    // When there is no previous page, the call returns before any save.
    if (!canGoPrevious) return
    // The trailing lambda ignores the saved page and only calls onPreviousPage.
    turnPageAfterSave(
        scope, brushCommitCount, latestSurfaceActive, brushCommitGateMutex, deletingPage, copyingMedia, exporting,
        currentAccountId, onLocalPageChanged, editingTextElement, currentPage, textCursorRequest, undoHistory,
        redoHistory, hasUnsavedLocalChanges, repository, selectedElementId, editorLifecycle, surfaceActiveState,
        snackbarHostState, activeEditorToolName, saving, nextSaveOperationId, activeSaveOperationId, persistedPage,
        persistenceMutex, onSaved,
    ) { onPreviousPage() }
}

/**
 * Back steps out of the innermost editor state first: a running export is cancelled, a pending
 * brush commit defers the back, text editing is committed, a selection or tool is cleared; only
 * then is the page saved and the editor left. Returns true when back was handled here.
 */
internal fun handleEditScreenBack(
    formatModeActive: Boolean,
    scope: CoroutineScope,
    deletingPage: MutableState<Boolean>,
    copyingMedia: MutableState<Boolean>,
    brushCommitCount: MutableIntState,
    brushBackPending: MutableState<Boolean>,
    exportState: MutableState<JournalExportState>,
    exportJob: MutableState<Job?>,
    snackbarHostState: SnackbarHostState,
    editingTextElement: MutableState<PageElement.TextElement?>,
    selectedElementId: MutableState<String?>,
    activeEditorToolName: MutableState<String?>,
    keyboardController: SoftwareKeyboardController?,
    currentAccountId: String,
    onLocalPageChanged: (JournalPage) -> Unit,
    currentPage: MutableState<JournalPage>,
    textCursorRequest: MutableState<JournalTextCursorRequest?>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    repository: SharedJournalRepository,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    latestSurfaceActive: LatestSurfaceActive,
    brushSessionGeneration: MutableState<Long>,
    brushConfirmationPending: MutableState<Boolean>,
    onBack: () -> Unit,
    saving: MutableState<Boolean>,
    persistedPage: MutableState<JournalPage>,
    nextSaveOperationId: MutableState<Long>,
    activeSaveOperationId: MutableState<Long?>,
    brushCommitGateMutex: Mutex,
    persistenceMutex: Mutex,
    onSaved: (JournalPage) -> Unit,
): Boolean {
    // Returns false only for an inactive surface. Every other path reports back as handled,
    // including the busy case that does nothing.
    if (!latestSurfaceActive()) return false
    when {
        // While a page delete, media copy or save runs, back is swallowed without any action.
        deletingPage.value || copyingMedia.value || saving.value -> Unit
        // A running export is cancelled, and the editor stays open.
        exportJob.value != null -> cancelExport(exportState, exportJob)
        // With brush commits still counted, back is only remembered; confirmBrushMode reads it and
        // leaves the editor after its save.
        brushCommitCount.intValue > 0 -> brushBackPending.value = true
        editingTextElement.value != null -> {
            // The keyboard is hidden and the text committed; selection and tool stay for the next
            // back.
            keyboardController?.hide()
            commitTextEditing(
                currentAccountId, onLocalPageChanged, editingTextElement, currentPage, textCursorRequest, undoHistory,
                redoHistory, hasUnsavedLocalChanges, repository, selectedElementId, editorLifecycle, surfaceActiveState,
                scope, latestSurfaceActive, snackbarHostState,
            )
        }
        // Format mode, a selection or any tool in hand is cleared in one step before a later back
        // saves and leaves.
        formatModeActive || selectedElementId.value != null || activeEditorTool(activeEditorToolName) != JournalEditorTool.NONE -> {
            selectedElementId.value = null
            setActiveEditorTool(activeEditorToolName, brushSessionGeneration, brushConfirmationPending, brushBackPending, JournalEditorTool.NONE)
        }
        else -> savePageAction(
            scope, saving, brushCommitCount, latestSurfaceActive, brushCommitGateMutex, nextSaveOperationId,
            activeSaveOperationId, currentAccountId, onLocalPageChanged, editingTextElement, currentPage,
            textCursorRequest, undoHistory, redoHistory, hasUnsavedLocalChanges, repository, selectedElementId,
            editorLifecycle, surfaceActiveState, snackbarHostState, persistenceMutex, onSaved, persistedPage, onBack,
        )()
    }
    // Every branch above reaches here, so back counts as handled even when nothing changed.
    return true
}

/**
 * Leaves the brush once its pending commits have landed and saves the page; a back pressed while
 * strokes were committing leaves the editor after that save.
 */
internal fun confirmBrushMode(
    keyboardController: SoftwareKeyboardController?,
    activeEditorToolNameState: MutableState<String?>,
    savingState: MutableState<Boolean>,
    brushCommitCountState: MutableIntState,
    brushConfirmationPendingState: MutableState<Boolean>,
    brushBackPendingState: MutableState<Boolean>,
    selectedElementIdState: MutableState<String?>,
    brushSessionGenerationState: MutableState<Long>,
    scope: CoroutineScope,
    latestSurfaceActive: () -> Boolean,
    brushCommitGateMutex: Mutex,
    nextSaveOperationIdState: MutableState<Long>,
    activeSaveOperationIdState: MutableState<Long?>,
    currentAccountId: String,
    onLocalPageChanged: (JournalPage) -> Unit,
    editingTextElementState: MutableState<PageElement.TextElement?>,
    currentPageState: MutableState<JournalPage>,
    textCursorRequestState: MutableState<JournalTextCursorRequest?>,
    undoHistoryState: MutableState<List<JournalPage>>,
    redoHistoryState: MutableState<List<JournalPage>>,
    hasUnsavedLocalChangesState: MutableState<Boolean>,
    repository: SharedJournalRepository,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    persistenceMutex: Mutex,
    onSaved: (JournalPage) -> Unit,
    persistedPageState: MutableState<JournalPage>,
    onBack: () -> Unit,
) {
    // A running save or a confirmation already pending makes a second tap do nothing.
    if (savingState.value || brushConfirmationPendingState.value) return
    keyboardController?.hide()
    // The flag is set before launching, so a tap during the wait returns at the check above.
    brushConfirmationPendingState.value = true
    scope.launch {
        // Waits for admitted strokes, so the save below includes them.
        brushCommitGateMutex.awaitBrushCommitDrain()
        // The pending flag is cleared before the surface check, so it does not stay set when the
        // surface went away.
        brushConfirmationPendingState.value = false
        if (!latestSurfaceActive()) return@launch
        // Read before setActiveEditorTool, which resets brushBackPending to false when the brush
        // is put down.
        val leave = brushBackPendingState.value
        selectedElementIdState.value = null
        setActiveEditorTool(activeEditorToolNameState, brushSessionGenerationState, brushConfirmationPendingState, brushBackPendingState, JournalEditorTool.NONE)
        // savePage still applies its own guards. If they refuse, for example because commits are
        // still counted, nothing is saved and the editor is not left.
        savePage(
            scope, savingState, brushCommitCountState, latestSurfaceActive, brushCommitGateMutex, nextSaveOperationIdState,
            activeSaveOperationIdState, currentAccountId, onLocalPageChanged, editingTextElementState, currentPageState,
            textCursorRequestState, undoHistoryState, redoHistoryState, hasUnsavedLocalChangesState, repository,
            selectedElementIdState, editorLifecycle, surfaceActiveState, snackbarHostState, persistenceMutex, onSaved,
            persistedPageState, onBack, closeAfterSave = leave,
        )
    }
}

/** Keeps the page as it was before a drag, so the whole drag is one undo step. */
internal fun beginElementTransform(
    transformBaselinePageState: MutableState<JournalPage?>,
    currentPageState: MutableState<JournalPage>,
) {
    // Only the first start of a drag sets the baseline. Further starts before the commit keep it,
    // so the whole gesture becomes one step.
    if (transformBaselinePageState.value == null) transformBaselinePageState.value = currentPageState.value
}

/** Ends a drag: the moved element is written over the baseline page, a cancelled drag restores it. */
internal fun commitElementTransform(
    accountId: String,
    onLocalPageChanged: (JournalPage) -> Unit,
    transformBaselinePage: MutableState<JournalPage?>,
    currentPage: MutableState<JournalPage>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    editorLifecycle: JournalEditorLifecycleToken,
    repository: SharedJournalRepository,
    surfaceActiveState: State<Boolean>,
    scope: CoroutineScope,
    latestSurfaceActive: () -> Boolean,
    snackbarHostState: SnackbarHostState,
    editingTextElement: MutableState<PageElement.TextElement?>,
    onRecentTextStyleChanged: (JournalRecentTextStyle) -> Unit,
    committed: PageElement?,
) {
    // Without a baseline there is nothing to commit, so a second end or cancel does nothing.
    val baseline = transformBaselinePage.value ?: return
    transformBaselinePage.value = null
    // If the page was turned during the drag, the old page's baseline is dropped and the new page
    // is left alone.
    if (baseline.id != currentPage.value.id) return
    // The live drag frames are discarded by returning to the baseline. updateCurrentPage below
    // then records the baseline, not the last frame, as the undo entry.
    currentPage.value = baseline
    // A cancel, or an element owned by another account, leaves the page at its baseline with no
    // undo step.
    if (committed == null || !committed.isOwnedBy(accountId)) return
    // When the dragged text is the draft being edited, the draft takes the moved element so its
    // next commit keeps the new position.
    if (committed is PageElement.TextElement && editingTextElement.value?.id == committed.id) {
        editingTextElement.value = committed
        onRecentTextStyleChanged(committed.toJournalRecentTextStyle())
    }
    // The moved element is written into the baseline page as one edit.
    updateCurrentPage(currentPage, undoHistory, redoHistory, hasUnsavedLocalChanges, onLocalPageChanged, repository, accountId, baseline.withElement(committed))
}

/**
 * The gesture router's handler for dragging one element: the page before the drag is kept as the
 * baseline, each move shifts the element by its page delta, the end commits the move as one undo
 * step and a cancel restores the baseline.
 */
internal fun elementDragGestureHandler(
    elementId: String,
    transformBaselinePage: MutableState<JournalPage?>,
    currentPage: MutableState<JournalPage>,
    commitTransform: (PageElement?) -> Unit,
) = HandnoteGestureHandler(
    onStart = ElementTransformStarter(transformBaselinePage, currentPage),
    onGesture = { _, delta, _, _ ->
        val page = currentPage.value
        currentPage.value = page.copy(
            elements = page.elements.map { if (it.id == elementId) it.withTransform(x = it.x + delta.x, y = it.y + delta.y) else it },
        )
    },
    onEnd = { commitTransform(currentPage.value.elements.firstOrNull { it.id == elementId }) },
    onCancel = { commitTransform(null) },
)

/** Readies the element a gesture lands on: other text in editing is committed, the element selected. */
internal fun prepareElementGestureTarget(
    formatModeActive: Boolean,
    currentAccountId: String,
    keyboardController: SoftwareKeyboardController?,
    editingTextElementState: MutableState<PageElement.TextElement?>,
    onLocalPageChanged: (JournalPage) -> Unit,
    currentPageState: MutableState<JournalPage>,
    textCursorRequestState: MutableState<JournalTextCursorRequest?>,
    undoHistoryState: MutableState<List<JournalPage>>,
    redoHistoryState: MutableState<List<JournalPage>>,
    hasUnsavedLocalChangesState: MutableState<Boolean>,
    repository: SharedJournalRepository,
    selectedElementIdState: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    scope: CoroutineScope,
    latestSurfaceActive: () -> Boolean,
    snackbarHostState: SnackbarHostState,
    activeEditorToolNameState: MutableState<String?>,
    brushSessionGenerationState: MutableState<Long>,
    brushConfirmationPendingState: MutableState<Boolean>,
    brushBackPendingState: MutableState<Boolean>,
    element: PageElement,
) {
    // Gestures on elements change nothing in format mode.
    if (formatModeActive) return
    // prepareHandnoteGestureTarget decides, from the id being edited and the touched element,
    // whether to commit text, what to select and which tool to take up.
    val preparation = prepareHandnoteGestureTarget(editingTextElementState.value?.id, element)
    if (preparation.shouldCommitEditingText) {
        keyboardController?.hide()
        commitTextEditing(
            currentAccountId, onLocalPageChanged, editingTextElementState, currentPageState, textCursorRequestState,
            undoHistoryState, redoHistoryState, hasUnsavedLocalChangesState, repository, selectedElementIdState,
            editorLifecycle, surfaceActiveState, scope, latestSurfaceActive, snackbarHostState,
        )
    }
    selectedElementIdState.value = preparation.selectedElementId
    // The tool switch goes through setActiveEditorTool, so a change of tool also ends any brush
    // session.
    setActiveEditorTool(activeEditorToolNameState, brushSessionGenerationState, brushConfirmationPendingState, brushBackPendingState, preparation.editorTool)
}

/**
 * A tapped element becomes the selection and its tool the active one; other text in editing is
 * committed first, and a text element is taken into editing with the cursor at the tapped point.
 * Nothing changes in format mode; while brush strokes are still committing the tool is kept.
 */
internal fun selectElement(
    formatModeActive: Boolean,
    accountId: String,
    keyboardController: SoftwareKeyboardController?,
    editingTextElement: MutableState<PageElement.TextElement?>,
    selectedElementId: MutableState<String?>,
    activeEditorToolName: MutableState<String?>,
    brushCommitCount: MutableIntState,
    brushBackPending: MutableState<Boolean>,
    onLocalPageChanged: (JournalPage) -> Unit,
    currentPage: MutableState<JournalPage>,
    textCursorRequest: MutableState<JournalTextCursorRequest?>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    repository: SharedJournalRepository,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    scope: CoroutineScope,
    latestSurfaceActive: LatestSurfaceActive,
    snackbarHostState: SnackbarHostState,
    brushSessionGeneration: MutableState<Long>,
    brushConfirmationPending: MutableState<Boolean>,
    onRecentTextStyleChanged: (JournalRecentTextStyle) -> Unit,
    nextTextCursorRequestToken: MutableState<Long>,
    brushHistory: MutableState<JournalBrushHistory>,
    element: PageElement,
    offset: Offset? = null,
) {
    // Taps change nothing in format mode.
    if (formatModeActive) return
    val preparation = prepareHandnoteGestureTarget(editingTextElement.value?.id, element)
    if (preparation.shouldCommitEditingText) {
        commitTextEditing(
            accountId, onLocalPageChanged, editingTextElement, currentPage, textCursorRequest, undoHistory, redoHistory,
            hasUnsavedLocalChanges, repository, selectedElementId, editorLifecycle, surfaceActiveState, scope,
            latestSurfaceActive, snackbarHostState,
        )
    }
    selectedElementId.value = preparation.selectedElementId
    // While brush strokes are counted as committing, the tool is not switched. A switch would bump
    // the generation and drop those strokes.
    if (brushCommitCount.intValue == 0) {
        // setEditorTool also resets the brush history when the tool really changes.
        setEditorTool(activeEditorToolName, brushHistory, brushSessionGeneration, brushConfirmationPending, brushBackPending, preparation.editorTool)
    }
    // A non-text element needs no keyboard.
    if (element !is PageElement.TextElement) {
        keyboardController?.hide()
        return
    }
    // A draft already being edited for this element is kept, so typed text is not replaced by the
    // page's older copy.
    if (editingTextElement.value?.id != element.id) {
        editingTextElement.value = element
        onRecentTextStyleChanged(element.toJournalRecentTextStyle())
    }
    if (offset != null) {
        // Each request gets a new token, for example 3 becomes 4, so two taps at the same offset
        // are still distinct requests.
        nextTextCursorRequestToken.value += 1
        textCursorRequest.value = JournalTextCursorRequest(element.id, offset, nextTextCursorRequestToken.value)
    }
    // The keyboard is shown for every text tap, including one on the element already being edited.
    keyboardController?.show()
}

/**
 * Ends what is in hand: text in editing is committed, the selection dropped and the tool put
 * down (kept while brush strokes are still committing).
 */
internal fun clearElementContext(
    keyboardController: SoftwareKeyboardController?,
    brushCommitCount: MutableIntState,
    brushBackPending: MutableState<Boolean>,
    accountId: String,
    onLocalPageChanged: (JournalPage) -> Unit,
    editingTextElement: MutableState<PageElement.TextElement?>,
    currentPage: MutableState<JournalPage>,
    textCursorRequest: MutableState<JournalTextCursorRequest?>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    repository: SharedJournalRepository,
    selectedElementId: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    scope: CoroutineScope,
    latestSurfaceActive: LatestSurfaceActive,
    snackbarHostState: SnackbarHostState,
    activeEditorToolName: MutableState<String?>,
    brushSessionGeneration: MutableState<Long>,
    brushConfirmationPending: MutableState<Boolean>,
) {
    keyboardController?.hide()
    // Text is committed first, so ending the context never loses a draft.
    commitTextEditing(
        accountId, onLocalPageChanged, editingTextElement, currentPage, textCursorRequest, undoHistory, redoHistory,
        hasUnsavedLocalChanges, repository, selectedElementId, editorLifecycle, surfaceActiveState, scope,
        latestSurfaceActive, snackbarHostState,
    )
    selectedElementId.value = null
    // The tool is kept while strokes are committing, for the same reason as in selectElement.
    if (brushCommitCount.intValue == 0) {
        setActiveEditorTool(activeEditorToolName, brushSessionGeneration, brushConfirmationPending, brushBackPending, JournalEditorTool.NONE)
    }
}

/** An element dropped on the trash zone is deleted when this account owns it. */
internal fun deleteElementOnTrashDrop(
    keyboardController: SoftwareKeyboardController?,
    currentAccountId: String,
    editingTextElementState: MutableState<PageElement.TextElement?>,
    onLocalPageChanged: (JournalPage) -> Unit,
    currentPageState: MutableState<JournalPage>,
    textCursorRequestState: MutableState<JournalTextCursorRequest?>,
    undoHistoryState: MutableState<List<JournalPage>>,
    redoHistoryState: MutableState<List<JournalPage>>,
    hasUnsavedLocalChangesState: MutableState<Boolean>,
    repository: SharedJournalRepository,
    selectedElementIdState: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    scope: CoroutineScope,
    latestSurfaceActive: () -> Boolean,
    snackbarHostState: SnackbarHostState,
    activeEditorToolNameState: MutableState<String?>,
    brushSessionGenerationState: MutableState<Long>,
    brushConfirmationPendingState: MutableState<Boolean>,
    brushBackPendingState: MutableState<Boolean>,
    elementId: String,
) {
    // On an inactive surface the drop is ignored.
    if (!latestSurfaceActive()) return
    val page = currentPageState.value
    // A text draft never written into the page only needs its editing dropped.
    if (shouldDiscardTransientTextDraftOnTrashDrop(editingTextElementState.value?.id, elementId, page.elements.any { it.id == elementId })) {
        keyboardController?.hide()
        editingTextElementState.value = null
        textCursorRequestState.value = null
    } else {
        // A draft of the dropped element is dropped without being committed, so its text is not
        // merged back before the delete.
        if (editingTextElementState.value?.id == elementId) {
            keyboardController?.hide()
            editingTextElementState.value = null
            textCursorRequestState.value = null
        }
        // The delete goes through updateCurrentPage, so it is one undo step; ownership is checked
        // inside deleteOwnedHandnoteElement.
        updateCurrentPage(
            currentPageState, undoHistoryState, redoHistoryState, hasUnsavedLocalChangesState, onLocalPageChanged,
            repository, currentAccountId, page.deleteOwnedHandnoteElement(elementId, currentAccountId),
        )
    }
    // Only a selection that points at the dropped element is cleared.
    if (selectedElementIdState.value == elementId) selectedElementIdState.value = null
    // The tool is put down on either path.
    setActiveEditorTool(activeEditorToolNameState, brushSessionGenerationState, brushConfirmationPendingState, brushBackPendingState, JournalEditorTool.NONE)
}

/*
 * Format mode: the page's paper (pattern, its placement and colour) is edited as drafts, shown in
 * the canvas and written into the page only when the mode is confirmed.
 */

/** Enters format mode: text in editing is committed, the selection dropped, drafts seeded from the page. */
internal fun enterFormatMode(
    currentAccountId: String,
    scope: CoroutineScope,
    keyboardController: SoftwareKeyboardController?,
    currentPageState: MutableState<JournalPage>,
    snackbarHostState: SnackbarHostState,
    onLocalPageChanged: (JournalPage) -> Unit,
    editingTextElementState: MutableState<PageElement.TextElement?>,
    textCursorRequestState: MutableState<JournalTextCursorRequest?>,
    undoHistoryState: MutableState<List<JournalPage>>,
    redoHistoryState: MutableState<List<JournalPage>>,
    hasUnsavedLocalChangesState: MutableState<Boolean>,
    repository: SharedJournalRepository,
    selectedElementIdState: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    latestSurfaceActive: LatestSurfaceActive,
    draftBackgroundTypeState: MutableState<JournalBackgroundType>,
    draftBackgroundTransformState: MutableState<JournalBackgroundTransform?>,
    draftBackgroundColorRoleState: MutableState<JournalTextColorRole>,
    activeEditorToolNameState: MutableState<String?>,
    brushSessionGenerationState: MutableState<Long>,
    brushConfirmationPendingState: MutableState<Boolean>,
    brushBackPendingState: MutableState<Boolean>,
) {
    // On an inactive surface, format mode is not entered.
    if (!latestSurfaceActive()) return
    keyboardController?.hide()
    // Text being edited is committed first, so the drafts below are seeded from a page that
    // contains it.
    commitTextEditing(
        currentAccountId, onLocalPageChanged, editingTextElementState, currentPageState, textCursorRequestState,
        undoHistoryState, redoHistoryState, hasUnsavedLocalChangesState, repository, selectedElementIdState,
        editorLifecycle, surfaceActiveState, scope, latestSurfaceActive, snackbarHostState,
    )
    selectedElementIdState.value = null
    val page = currentPageState.value
    // Drafts start from the page's effective paper values, so confirming without any change writes
    // the same values back.
    draftBackgroundTypeState.value = page.effectiveBackgroundType()
    draftBackgroundTransformState.value = page.effectiveBackgroundTransform()
    draftBackgroundColorRoleState.value = page.backgroundColorRole
    // Taking up the FORMAT tool also ends any brush session.
    setActiveEditorTool(activeEditorToolNameState, brushSessionGenerationState, brushConfirmationPendingState, brushBackPendingState, JournalEditorTool.FORMAT)
}

/** Picks the paper pattern shown while format mode is on. */
internal fun selectFormatType(
    currentAccountId: String,
    activeEditorToolName: MutableState<String?>,
    currentPage: MutableState<JournalPage>,
    draftBackgroundType: MutableState<JournalBackgroundType>,
    backgroundType: JournalBackgroundType,
) {
    // Outside format mode a pattern pick is ignored.
    if (activeEditorTool(activeEditorToolName) != JournalEditorTool.FORMAT) return
    draftBackgroundType.value = backgroundType
}

/**
 * Only the flag changes here; the draft placement changes in updateBackgroundTransform.
 */
internal fun beginBackgroundTransform(isBackgroundTransforming: MutableState<Boolean>) {
    isBackgroundTransforming.value = true
}

/** A background gesture's result becomes the draft placement, kept within the page's bounds. */
internal fun updateBackgroundTransform(
    accountId: String,
    activeEditorToolName: MutableState<String?>,
    currentPage: MutableState<JournalPage>,
    draftBackgroundTransform: MutableState<JournalBackgroundTransform?>,
    transform: JournalBackgroundTransform,
) {
    // Outside format mode a background gesture is ignored.
    if (activeEditorTool(activeEditorToolName) != JournalEditorTool.FORMAT) return
    // The gesture's transform is normalized against the current canvas width and height before it
    // becomes the draft.
    draftBackgroundTransform.value = transform.normalized(currentPage.value.canvasWidth, currentPage.value.canvasHeight)
}

/**
 * Clears the flag that beginBackgroundTransform set.
 */
internal fun finishBackgroundTransform(isBackgroundTransforming: MutableState<Boolean>) {
    isBackgroundTransforming.value = false
}

/** Writes the drafts into the page as one undo step, leaves format mode and saves the page. */
internal fun confirmFormatMode(
    currentAccountId: String,
    scope: CoroutineScope,
    activeEditorToolName: MutableState<String?>,
    currentPage: MutableState<JournalPage>,
    snackbarHostState: SnackbarHostState,
    draftBackgroundType: MutableState<JournalBackgroundType>,
    draftBackgroundTransform: MutableState<JournalBackgroundTransform?>,
    draftBackgroundColorRole: MutableState<JournalTextColorRole>,
    undoHistory: MutableState<List<JournalPage>>,
    redoHistory: MutableState<List<JournalPage>>,
    hasUnsavedLocalChanges: MutableState<Boolean>,
    onLocalPageChanged: (JournalPage) -> Unit,
    repository: SharedJournalRepository,
    brushSessionGeneration: MutableState<Long>,
    brushConfirmationPending: MutableState<Boolean>,
    brushBackPending: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    nextSaveOperationId: MutableState<Long>,
    activeSaveOperationId: MutableState<Long?>,
    latestSurfaceActive: LatestSurfaceActive,
    brushCommitGateMutex: Mutex,
    editingTextElement: MutableState<PageElement.TextElement?>,
    textCursorRequest: MutableState<JournalTextCursorRequest?>,
    selectedElementId: MutableState<String?>,
    editorLifecycle: JournalEditorLifecycleToken,
    surfaceActiveState: State<Boolean>,
    persistenceMutex: Mutex,
    onSaved: (JournalPage) -> Unit,
    persistedPage: MutableState<JournalPage>,
) {
    // A running save, an inactive surface or a tool other than FORMAT makes the confirm do
    // nothing.
    if (saving.value || !latestSurfaceActive() || activeEditorTool(activeEditorToolName) != JournalEditorTool.FORMAT) return
    val page = currentPage.value
    // When no gesture set a draft placement, the page's effective transform is kept.
    val formatted = page.withBackgroundType(draftBackgroundType.value)
        .withBackgroundTransform(draftBackgroundTransform.value ?: page.effectiveBackgroundTransform())
        .copy(backgroundColorRole = draftBackgroundColorRole.value)
    // Pattern, placement and colour go in as a single page change, so one undo restores all three.
    updateCurrentPage(currentPage, undoHistory, redoHistory, hasUnsavedLocalChanges, onLocalPageChanged, repository, currentAccountId, formatted)
    // The draft placement is cleared once written; enterFormatMode seeds it again next time.
    draftBackgroundTransform.value = null
    // Putting the tool down leaves format mode before the save starts.
    setActiveEditorTool(activeEditorToolName, brushSessionGeneration, brushConfirmationPending, brushBackPending, JournalEditorTool.NONE)
    // No brush stroke is drawn in format mode, so no stroke commit holds the save back.
    savePage(
        scope, saving, mutableIntStateOf(0), latestSurfaceActive, brushCommitGateMutex,
        nextSaveOperationId, activeSaveOperationId, currentAccountId, onLocalPageChanged, editingTextElement,
        currentPage, textCursorRequest, undoHistory, redoHistory, hasUnsavedLocalChanges, repository,
        selectedElementId, editorLifecycle, surfaceActiveState, snackbarHostState, persistenceMutex, onSaved,
        persistedPage, {}, closeAfterSave = false,
    )
}
