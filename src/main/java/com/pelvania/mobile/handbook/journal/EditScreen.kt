/*
 * Composes the journal page editor: a back bar and header, a row of page actions, the scaled page
 * canvas, a text-draft row, a selection row, then either the paper-format controls or the tool
 * row, and a footer. All editing state lives in holders remembered in EditScreen. Most are keyed
 * to page.id, so a new page starts fresh, while saving, export, brush gate and sticker index
 * holders outlive a page change. Each button builds an action object from these same holders, so
 * every action reads and writes one currentPage, one undo/redo pair and one unsaved flag.
 * JournalPageCanvas turns pointer input into page units and hands taps, element drags and finished
 * brush strokes back through callbacks. drawStroke renders a point list as one rounded path.
 */
package com.pelvania.mobile.handbook.journal

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.pelvania.mobile.app.MobileShellBackDispatcher
import com.pelvania.mobile.releaseUiFailureMessage
import com.pelvania.mobile.sticker.pelvaniaStickerById
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The handnote page editor that the handbook's journal host mounts: the page drawn at its size
 * (text, stickers, images and brush strokes), a tool row that adds text, stickers and images and
 * draws, a selection row that reorders, replaces and deletes, and a bar that saves (local, then the
 * remote sync), exports the page into the gallery, turns the book's pages and deletes the page.
 * Each tool hands the editor's state holders to its action object.
 */
@Composable
internal fun EditScreen(
    page: JournalPage,
    repository: SharedJournalRepository,
    accountId: String,
    onBoundaryCommitterChanged: (JournalBoundaryCommitter?) -> Unit,
    recentTextStyle: JournalRecentTextStyle,
    onRecentTextStyleChanged: (JournalRecentTextStyle) -> Unit,
    onBack: () -> Unit,
    onSaved: (JournalPage) -> Unit,
    onTransientPageChanged: (JournalPage) -> Unit,
    onDeleted: (String) -> Unit,
    onHasActiveEditorChanged: (Boolean) -> Unit,
    backDispatcher: MobileShellBackDispatcher?,
    bookGlobalPageNumber: Int,
    bookTotalPages: Int,
    hasPreviousBookPage: Boolean,
    hasNextBookPage: Boolean,
    onPreviousBookPage: () -> Unit,
    onNextBookPage: (JournalPage) -> Unit,
    nativeBackGestureReady: Boolean,
    notebookStyle: JournalNotebookStyle,
    modifier: Modifier = Modifier,
) {
    // The Activity context; the image picker action and the gallery export both receive it.
    val context = LocalContext.current
    // Scope tied to this composition. Picked-image copies and brush stroke commits run in it, so
    // they are cancelled when the editor leaves composition.
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val colorScheme = MaterialTheme.colorScheme
    // One snackbar host shared by every action below and shown by the SnackbarHost at the bottom
    // of the editor.
    val snackbarHostState = remember { SnackbarHostState() }
    // The page as edited. Because it is keyed to page.id, a different id starts over from the
    // incoming page, but a new instance with the same id leaves the local edits in place.
    val currentPage = remember(page.id) { mutableStateOf(page) }
    // The last page known to be stored. It starts as the incoming page and is handed to the save,
    // back, format-confirm and footer paths.
    val persistedPage = remember(page.id) { mutableStateOf(page) }
    // The text element under edit, or null. While it is set, the canvas shows it merged into the
    // page, the text row appears, the selection row hides, and that element cannot be dragged.
    val editingTextElement = remember(page.id) { mutableStateOf<PageElement.TextElement?>(null) }
    // The selected element's id. It may point at an element no longer on the page, in which case
    // selected below resolves to null and the selection row stays hidden.
    val selectedElementId = remember(page.id) { mutableStateOf<String?>(null) }
    val textCursorRequest = remember(page.id) { mutableStateOf<JournalTextCursorRequest?>(null) }
    // A counter that the select, tap and text actions use to stamp successive cursor requests. It
    // restarts at zero for each page id.
    val nextTextCursorRequestToken = remember(page.id) { mutableStateOf(0L) }
    // Whole-page snapshots for undo, kept per page id; redoHistory below holds the pages undone
    // from it.
    val undoHistory = remember(page.id) { mutableStateOf(emptyList<JournalPage>()) }
    val redoHistory = remember(page.id) { mutableStateOf(emptyList<JournalPage>()) }
    // Shown by the header. It is set by the edit actions and handed to every save path.
    val hasUnsavedLocalChanges = remember(page.id) { mutableStateOf(false) }
    // Stored as the enum's name and read back through activeEditorTool. It starts at NONE, and the
    // values FORMAT and BRUSH switch the editor's layout and canvas input.
    val activeEditorToolName = remember(page.id) { mutableStateOf<String?>(JournalEditorTool.NONE.name) }
    // Not keyed to the page. Each stroke's commit token records the value current when the stroke
    // started.
    val brushSessionGeneration = remember { mutableStateOf(0L) }
    val brushConfirmationPending = remember { mutableStateOf(false) }
    val brushBackPending = remember { mutableStateOf(false) }
    // The brush's own history, kept per page. With the brush active, undo, redo and their enabled
    // states consult it instead of the page lists.
    val brushHistory = remember(page.id) { mutableStateOf(JournalBrushHistory()) }
    // Strokes started but not yet settled. onStrokeStarted adds one, and any non-zero count makes
    // idle false, which disables the text, sticker, image, paper and delete-page buttons.
    val brushCommitCount = remember { mutableIntStateOf(0) }
    // Ids of commits in flight. A new id is the current maximum plus one, so the set {3, 5} gives
    // 6, and an empty set gives 1.
    val activeBrushCommitIds = remember { mutableStateOf(emptySet<Long>()) }
    // The brush settings below come from shared factories and are not keyed to the page, so they
    // carry over from page to page. They are held as names and parsed with valueOf when a stroke
    // starts.
    val brushToolName = remember(calculation = BrushToolNameState)
    val brushStyleName = remember(calculation = BrushStyleNameState)
    val brushColorRoleName = remember(calculation = BrushColorRoleNameState)
    val brushStrokeWidth = remember(calculation = BrushStrokeWidthState)
    val brushOpacity = remember(calculation = BrushOpacityState)
    // Format mode edits the paper as drafts that the page takes only when the mode is confirmed.
    val draftBackgroundType = remember(page.id) { mutableStateOf(page.effectiveBackgroundType()) }
    // Null means no paper gesture has run in this format session, and the canvas falls back to the
    // page's effective transform.
    val draftBackgroundTransform = remember(page.id) { mutableStateOf<JournalBackgroundTransform?>(null) }
    val draftBackgroundColorRole = remember(page.id) { mutableStateOf(page.backgroundColorRole) }
    // True while a paper gesture runs. It disables the format Apply button until the gesture ends.
    val isBackgroundTransforming = remember(page.id) { mutableStateOf(false) }
    // Recomputed on each recomposition from the tool name, so a change of tool switches both the
    // canvas input and the lower rows.
    val formatModeActive = activeEditorTool(activeEditorToolName) == JournalEditorTool.FORMAT
    // Not keyed to the page, so the sticker sequence continues across pages.
    val nextStickerIndex = remember { mutableStateOf(0) }
    // The page point where the next picked image should go. The picker falls back to the page
    // centre when it is null.
    val pendingInsert = remember(page.id) { mutableStateOf<PendingInsert?>(null) }
    // The page as it stood before an element gesture. It is shared between the drag handler and
    // the committer that records the change.
    val transformBaselinePage = remember(page.id) { mutableStateOf<JournalPage?>(null) }
    // Set while an image is being replaced. The picker callback clears it after every result,
    // including a cancelled pick.
    val replacingImageElementId = remember(page.id) { mutableStateOf<String?>(null) }
    // Not keyed to the page, so a save still running when the page id changes keeps the editor
    // marked as saving.
    val saving = remember { mutableStateOf(false) }
    val copyingMedia = remember(calculation = CopyingMediaState)
    val hasShownMultipleVideoAudioNotice = remember(calculation = HasShownMultipleVideoAudioNoticeStateFactory)
    val deletingPage = remember(calculation = DeletingPageState)
    val showDeletePageConfirmation = remember(page.id) { mutableStateOf(false) }
    val exporting = remember(calculation = ExportingStateFactory)
    val exportState = remember { mutableStateOf(JournalExportState.IDLE) }
    val exportProgress = remember(calculation = ExportProgressStateFactory)
    // Handed to the export action together with exportJob and exportState.
    val exportGeneration = remember { mutableStateOf(0L) }
    val exportJob = remember { mutableStateOf<Job?>(null) }
    // Source of ids for save operations. activeSaveOperationId holds the one currently running, or
    // null.
    val nextSaveOperationId = remember { mutableStateOf(0L) }
    val activeSaveOperationId = remember { mutableStateOf<Long?>(null) }
    // One mutex shared by every stroke's commit gate (created not admitted) and by the save, back,
    // format-confirm and footer paths.
    val brushCommitGateMutex = remember { Mutex() }
    // Taken by the stroke finisher and handed to every save path.
    val persistenceMutex = remember { Mutex() }
    // Attached and detached by the page effect below; the save and edit actions receive it.
    val editorLifecycle = remember { JournalEditorLifecycleToken() }
    val surfaceActiveState = remember { mutableStateOf(true) }
    // Read by the picker callback before it acts, so a result that arrives while the surface is
    // inactive is dropped.
    val latestSurfaceActive = remember { LatestSurfaceActive(editorLifecycle, surfaceActiveState) }
    // A plain identity object created once per composition. It is stamped on each commit token and
    // handed to the stroke finish and settle actions.
    val editorInstance = remember { Any() }

    // Drains brush commits, merges the text in editing and writes the page if it changed.
    suspend fun saveIfChanged(): JournalPage = editScreenBrushCommitPersist(
        brushCommitGateMutex, accountId, onTransientPageChanged, editingTextElement, currentPage, textCursorRequest,
        undoHistory, redoHistory, hasUnsavedLocalChanges, repository, selectedElementId, editorLifecycle,
        surfaceActiveState, scope, latestSurfaceActive, snackbarHostState, persistedPage, persistenceMutex, onSaved,
        brushCommitCount,
    )

    // Keyed to page.id, so a page change disposes the old registration before this block runs
    // again. Attaching comes before the host is given the committer, and on dispose the lifecycle
    // is detached before the disposables run.
    DisposableEffect(page.id) {
        editorLifecycle.attach(surfaceActive = true)
        // The host receives a committer that runs saveIfChanged against this composition's
        // holders.
        onBoundaryCommitterChanged { saveIfChanged() }
        onHasActiveEditorChanged(true)
        val gesture = editScreenBackGestureDisposable(true, onHasActiveEditorChanged)
        val boundaryCommitter = editScreenBoundaryCommitterDisposable(onBoundaryCommitterChanged)
        onDispose {
            editorLifecycle.detach()
            gesture.dispose()
            boundaryCommitter.dispose()
        }
    }
    // A fixed identity object that serves as the key under which the back handler is registered
    // and unregistered.
    val backOwner = remember { Any() }
    // Leaving goes to the shell's back, past the editor's own handler, which would take it again.
    val leave = { backDispatcher?.unregister(backOwner); onBack() }
    // Back steps out of text editing, selection and tools before the page is saved and left.
    val handleBack = editScreenBackHandler(
        formatModeActive, scope, deletingPage, copyingMedia, brushCommitCount, brushBackPending, exportState, exportJob,
        snackbarHostState, editingTextElement, selectedElementId, activeEditorToolName, keyboardController, accountId,
        onTransientPageChanged, currentPage, textCursorRequest, undoHistory, redoHistory, hasUnsavedLocalChanges,
        repository, editorLifecycle, surfaceActiveState, latestSurfaceActive, brushSessionGeneration,
        brushConfirmationPending, leave, saving, persistedPage, nextSaveOperationId, activeSaveOperationId,
        brushCommitGateMutex, persistenceMutex, onSaved,
    )
    // Re-runs when the dispatcher, the gesture readiness or the page changes, so the old
    // registration is disposed before the new one, enabled only when nativeBackGestureReady is
    // true.
    DisposableEffect(backDispatcher, nativeBackGestureReady, page.id) {
        backDispatcher?.register(owner = backOwner, enabled = nativeBackGestureReady, handler = handleBack)
        editScreenBackDispatcherDisposable(backDispatcher, backOwner)
    }

    // A null uri (a cancelled pick) or an inactive surface does nothing except clear the
    // replacement id at the end.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null && latestSurfaceActive.value) {
            // Without a pending point the image goes to the page centre; a 1080 by 1440 canvas,
            // for example, gives (540, 720).
            val insert = pendingInsert.value ?: PendingInsert(currentPage.value.canvasWidth / 2f, currentPage.value.canvasHeight / 2f)
            // Cleared before the copy starts, so a later pick cannot reuse this point.
            pendingInsert.value = null
            // Raised here, before the coroutine starts, and the action receives the same holder.
            copyingMedia.value = true
            // The replacement id and the current page are passed as values read now, before the
            // line after this block clears the id.
            val action = EditImagePickerAction(
                latestSurfaceActive, context, uri, snackbarHostState, replacingImageElementId.value, currentPage.value, insert, accountId,
                currentPage, hasShownMultipleVideoAudioNotice, undoHistory, redoHistory, hasUnsavedLocalChanges, onTransientPageChanged,
                repository, selectedElementId, activeEditorToolName, brushSessionGeneration, brushConfirmationPending, brushBackPending, copyingMedia,
            )
            // The action runs with the launched coroutine as its scope.
            scope.launch { action(this) }
        }
        replacingImageElementId.value = null
    }
    // Declared ahead and assigned below because the permission callback must call the export,
    // while the export needs the permission launcher.
    lateinit var exportAction: () -> Unit
    // Runs the export again only when the permission is granted; a denial does nothing here.
    val legacyGalleryPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) exportAction()
    }
    // Reassigned on each composition, so the permission callback always calls the export built
    // from the latest holders.
    exportAction = saveCanvasToGalleryAction(
        latestSurfaceActive, context, legacyGalleryPermissionLauncher, scope, saving, brushCommitCount, copyingMedia,
        exporting, activeEditorToolName, currentPage, editingTextElement, accountId, onTransientPageChanged,
        textCursorRequest, undoHistory, redoHistory, hasUnsavedLocalChanges, repository, selectedElementId,
        editorLifecycle, surfaceActiveState, snackbarHostState, exportState, exportProgress, exportGeneration,
        colorScheme, exportJob,
    )
    // A tap on an element of this account selects it (text goes into editing at the tapped point);
    // elsewhere the canvas tap starts text on blank paper or clears what is in hand.
    val selectElementAction = EditScreenSelectElementAction(
        formatModeActive, accountId, keyboardController, editingTextElement, selectedElementId, activeEditorToolName,
        brushCommitCount, brushBackPending, onTransientPageChanged, currentPage, textCursorRequest, undoHistory,
        redoHistory, hasUnsavedLocalChanges, repository, editorLifecycle, surfaceActiveState, scope, latestSurfaceActive,
        snackbarHostState, brushSessionGeneration, brushConfirmationPending, onRecentTextStyleChanged,
        nextTextCursorRequestToken, brushHistory,
    )
    // The blank-canvas tap action also receives recentTextStyle for any text it starts.
    val canvasTapAction = RealCanvasTapAction(
        formatModeActive, accountId, currentPage, keyboardController, editingTextElement, selectedElementId, activeEditorToolName,
        brushCommitCount, brushBackPending, onTransientPageChanged, textCursorRequest, undoHistory, redoHistory,
        hasUnsavedLocalChanges, repository, editorLifecycle, surfaceActiveState, scope, latestSurfaceActive,
        snackbarHostState, brushSessionGeneration, brushConfirmationPending, onRecentTextStyleChanged,
        nextTextCursorRequestToken, brushHistory, recentTextStyle,
    )
    // The canvas reports taps in page units, so the listener works at scale 1 from the page origin.
    val tapListener = ElementOrEmptyTapListener(
        currentPage, rememberUpdatedState(1f), rememberUpdatedState(Offset.Zero),
        rememberUpdatedState<(PageElement, Offset) -> Unit>(selectElementAction),
        rememberUpdatedState<(Float, Float) -> Unit>(canvasTapAction),
    )
    // Idle means no page deletion, save, export or unsettled stroke. An image copy in progress
    // does not count against it.
    val idle = !deletingPage.value && !saving.value && !exporting.value && brushCommitCount.intValue == 0
    val brushActive = activeEditorTool(activeEditorToolName) == JournalEditorTool.BRUSH
    // Null when nothing is selected or when the selected id no longer matches an element on the
    // page.
    val selected = currentPage.value.elements.firstOrNull { it.id == selectedElementId.value }
    // The flags are passed by position; the same policy gates the top-bar actions, the delete
    // confirmation and the footer.
    val actionPolicy = resolveJournalEditorActionPolicy(
        true, saving.value, copyingMedia.value, exporting.value, formatModeActive, currentPage.value.hasContent(), true,
        deletingPage.value,
    )

    // The outer box paints the notebook paper colour, and the snackbar is laid over its bottom
    // edge.
    Box(modifier = modifier.fillMaxSize().background(notebookStyle.paper)) {
        Column(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The back bar receives the same holders as handleBack, plus the dispatcher and
                // owner key, so that it can leave in the same way.
                EditScreen20BackBar(
                    true, backDispatcher, backOwner, formatModeActive, scope, deletingPage, copyingMedia, brushCommitCount,
                    brushBackPending, exportState, exportJob, snackbarHostState, editingTextElement, selectedElementId,
                    activeEditorToolName, keyboardController, accountId, onTransientPageChanged, currentPage, textCursorRequest,
                    undoHistory, redoHistory, hasUnsavedLocalChanges, repository, editorLifecycle, surfaceActiveState,
                    latestSurfaceActive, brushSessionGeneration, brushConfirmationPending, leave, saving, persistedPage,
                    nextSaveOperationId, activeSaveOperationId, brushCommitGateMutex, persistenceMutex, onSaved,
                )
                // The weight gives the header all of the row's width left after the back bar.
                Box(Modifier.weight(1f)) {
                    // The header is given the draft paper type and the unsaved flag along with the
                    // page.
                    EditScreen20Header(formatModeActive, currentPage.value, draftBackgroundType.value, hasUnsavedLocalChanges.value)
                }
            }
            // The bar's actions take a line of their own, so the header keeps the width beside the back arrow.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                // A factory that maps a redo flag to a click handler: undo(false) undoes and
                // undo(true) redoes, and both go through undoCurrentTool with the current brush
                // state.
                val undo = { redo: Boolean -> { undoCurrentTool(redo, brushActive, brushHistory, currentPage, undoHistory, redoHistory, hasUnsavedLocalChanges, onTransientPageChanged, repository, accountId, editingTextElement, selectedElementId) } }
                // Returns content that is invoked at once with this row as its receiver.
                EditScreenTopBarActions(
                    undo(false), latestSurfaceActive.value, canUndoCurrentTool(brushActive, brushHistory.value, undoHistory.value), undo(true),
                    canRedoCurrentTool(brushActive, brushHistory.value, redoHistory.value), actionPolicy, formatModeActive, saving, copyingMedia,
                    exporting, deletingPage, brushCommitCount, latestSurfaceActive, context, legacyGalleryPermissionLauncher, scope,
                    activeEditorToolName, currentPage, editingTextElement, accountId, onTransientPageChanged, textCursorRequest, undoHistory,
                    redoHistory, hasUnsavedLocalChanges, repository, selectedElementId, editorLifecycle, surfaceActiveState, snackbarHostState,
                    exportState, exportProgress, exportGeneration, colorScheme, exportJob, brushCommitGateMutex, nextSaveOperationId,
                    activeSaveOperationId, persistenceMutex, onSaved, persistedPage, leave,
                )(this)
                // The delete-page button is enabled only while idle; its action consults the
                // policy before raising the confirmation flag.
                TextButton(
                    onClick = DeletePageConfirmationAction(actionPolicy, showDeletePageConfirmation),
                    enabled = idle,
                ) { Text("删除本页") }
            }
            // The canvas draws the page merged with the text draft, so typed text shows before it
            // is committed.
            JournalPageCanvas(
                page = journalExportSnapshot(currentPage.value, editingTextElement.value),
                selectedElementId = selectedElementId.value,
                mediaSource = { image -> repository.resolveJournalMediaSource(image.uri, image.mediaKey) },
                brushActive = brushActive,
                backgroundType = if (formatModeActive) draftBackgroundType.value else currentPage.value.effectiveBackgroundType(),
                backgroundTransform = draftBackgroundTransform.value?.takeIf { formatModeActive }
                    ?: currentPage.value.effectiveBackgroundTransform(),
                backgroundColorRole = if (formatModeActive) draftBackgroundColorRole.value else currentPage.value.backgroundColorRole,
                formatMode = formatModeActive,
                onBackgroundTransformStart = RealBeginBackgroundTransformAction(isBackgroundTransforming),
                onBackgroundTransformChanged = RealUpdateBackgroundTransformAction(
                    accountId, activeEditorToolName, currentPage, draftBackgroundTransform,
                ),
                onBackgroundTransformEnd = RealFinishBackgroundTransformAction(isBackgroundTransforming),
                draggable = { element ->
                    element.isOwnedBy(accountId) && editingTextElement.value?.id != element.id && !formatModeActive
                },
                onPrepareElementGestureTarget = ElementGestureTargetPreparer(
                    formatModeActive, accountId, keyboardController, editingTextElement, onTransientPageChanged, currentPage,
                    textCursorRequest, undoHistory, redoHistory, hasUnsavedLocalChanges, repository, selectedElementId,
                    editorLifecycle, surfaceActiveState, scope, latestSurfaceActive, snackbarHostState,
                    activeEditorToolName, brushSessionGeneration, brushConfirmationPending, brushBackPending,
                ),
                elementGestureHandler = { id ->
                    elementDragGestureHandler(
                        id, transformBaselinePage, currentPage,
                        ElementTransformCommitter(
                            accountId, onTransientPageChanged, transformBaselinePage, currentPage, hasUnsavedLocalChanges,
                            undoHistory, redoHistory, editorLifecycle, repository, surfaceActiveState, scope,
                            latestSurfaceActive, snackbarHostState, editingTextElement, onRecentTextStyleChanged,
                        ),
                    )
                },
                onElementTrashDrop = TrashDropDeleteHandler(
                    keyboardController, accountId, editingTextElement, onTransientPageChanged, currentPage,
                    textCursorRequest, undoHistory, redoHistory, hasUnsavedLocalChanges, repository, selectedElementId,
                    editorLifecycle, surfaceActiveState, scope, latestSurfaceActive, snackbarHostState,
                    activeEditorToolName, brushSessionGeneration, brushConfirmationPending, brushBackPending,
                ),
                onTap = { x, y -> tapListener(Offset(x, y), currentPage.value.topmostEditableElementAt(x, y, accountId)) },
                onStrokeStarted = {
                    val commitId = (activeBrushCommitIds.value.maxOrNull() ?: 0L) + 1
                    activeBrushCommitIds.value = activeBrushCommitIds.value + commitId
                    brushCommitCount.intValue += 1
                    JournalBrushCommitToken(
                        commitId = commitId,
                        pageId = currentPage.value.id,
                        editorInstance = editorInstance,
                        sessionGeneration = brushSessionGeneration.value,
                        gate = JournalBrushCommitGate(brushCommitGateMutex, initiallyAdmitted = false),
                        tool = JournalBrushTool.valueOf(brushToolName.value),
                        style = JournalBrushStyle.valueOf(brushStyleName.value),
                        colorRole = JournalTextColorRole.valueOf(brushColorRoleName.value),
                        strokeWidth = brushStrokeWidth.value,
                        opacity = brushOpacity.value,
                    )
                },
                onStrokeFinished = { token, points ->
                    val settle = RealSettleBrushCommitAction(editorInstance, currentPage, activeBrushCommitIds, brushCommitCount)
                    scope.launch {
                        // The finally block makes settle(token) run whether finishing completes,
                        // throws or is cancelled, so each stroke counted at its start reaches the
                        // settle action.
                        try {
                            RealFinishBrushStrokeAction(
                                accountId, editorInstance, currentPage, brushSessionGeneration, activeEditorToolName,
                                brushToolName, brushStyleName, brushColorRoleName, brushStrokeWidth, brushOpacity,
                                undoHistory, redoHistory, hasUnsavedLocalChanges, onTransientPageChanged, repository,
                                brushHistory, scope, persistenceMutex, latestSurfaceActive, snackbarHostState, selectedElementId,
                            ).invoke(JournalBrushCommit(token, points))
                        } finally {
                            settle(token)
                        }
                    }
                },
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
            // The text row exists only while a draft is being edited.
            editingTextElement.value?.let { draft ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Each keystroke passes a copy of the draft with the new text to the update
                    // callback.
                    OutlinedTextField(
                        value = draft.text,
                        onValueChange = { text ->
                            TextElementUpdateCallback(
                                onTransientPageChanged, repository, accountId, onRecentTextStyleChanged,
                                editingTextElement, currentPage, hasUnsavedLocalChanges,
                            ).invoke(draft.copy(text = text))
                        },
                        placeholder = { Text("写点什么…") },
                        modifier = Modifier.weight(1f),
                    )
                    // The delete button removes the text being edited.
                    TextButton(
                        onClick = DeleteTextEditingAction(
                            keyboardController, editingTextElement, currentPage, undoHistory, redoHistory,
                            hasUnsavedLocalChanges, onTransientPageChanged, repository, accountId, editorLifecycle,
                            surfaceActiveState, scope, latestSurfaceActive, snackbarHostState, selectedElementId,
                        ),
                    ) { Text("删除") }
                    // The done button commits the draft through the committer.
                    TextButton(
                        onClick = {
                            TextElementDraftCommitter(
                                onTransientPageChanged, repository, accountId, onRecentTextStyleChanged, editingTextElement,
                                currentPage, hasUnsavedLocalChanges, textCursorRequest, undoHistory, redoHistory,
                                selectedElementId, editorLifecycle, surfaceActiveState, scope, latestSurfaceActive, snackbarHostState,
                            ).invoke(draft)
                        },
                    ) { Text("完成") }
                }
            }
            // Only elements owned by this account, and only while no text is in editing, get the
            // layer, replace and delete actions.
            if (selected != null && selected.isOwnedBy(accountId) && editingTextElement.value == null) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The bring-to-front and send-to-back buttons below both work on the selected
                    // element and record undo.
                    TextButton(
                        onClick = EmbeddedToolbarBringFrontAction(
                            accountId, editingTextElement, selectedElementId, currentPage, undoHistory, redoHistory,
                            hasUnsavedLocalChanges, onTransientPageChanged, repository,
                        ),
                    ) { Text("置顶") }
                    TextButton(
                        onClick = SendToBackAction(
                            accountId, editingTextElement, selectedElementId, currentPage, undoHistory, redoHistory,
                            hasUnsavedLocalChanges, onTransientPageChanged, repository,
                        ),
                    ) { Text("置底") }
                    // Replacement is offered for images only; it sets the id that the picker
                    // callback reads.
                    if (selected is PageElement.ImageElement) {
                        TextButton(
                            onClick = EditScreenReplaceSelectedMediaAction(
                                accountId, editingTextElement, selectedElementId, currentPage, latestSurfaceActive,
                                imagePickerLauncher, onTransientPageChanged, textCursorRequest, undoHistory, redoHistory,
                                hasUnsavedLocalChanges, repository, editorLifecycle, surfaceActiveState, scope,
                                snackbarHostState, activeEditorToolName, brushSessionGeneration, brushConfirmationPending,
                                brushBackPending, pendingInsert, replacingImageElementId,
                            ),
                        ) { Text("替换") }
                    }
                    // The delete button removes the selected element through its own action.
                    TextButton(
                        onClick = EditScreenDeleteSelectedElementAction(
                            accountId, editingTextElement, selectedElementId, currentPage, undoHistory, redoHistory,
                            hasUnsavedLocalChanges, onTransientPageChanged, repository, editorLifecycle, surfaceActiveState,
                            scope, latestSurfaceActive, snackbarHostState, activeEditorToolName, brushSessionGeneration,
                            brushConfirmationPending, brushBackPending,
                        ),
                    ) { Text("删除") }
                }
            }
            // In format mode the paper controls replace the tool row; the choices made here change
            // only the drafts until Apply.
            if (formatModeActive) {
                val selectFormatType = FormatTypeSelector(accountId, activeEditorToolName, currentPage, draftBackgroundType)
                val setBackgroundColorRole = BackgroundColorRoleSetter(draftBackgroundColorRole)
                // The swatch colours come from the same export colour table that the canvas uses
                // when it draws.
                val exportColors = colorScheme.toJournalExportColors()
                // The paper's pattern colour: one swatch a role, the chosen one ringed.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // One swatch for each colour role. A tap sets only the draft colour role.
                    JournalTextColorRole.entries.forEach { role ->
                        Box(
                            Modifier
                                .size(24.dp)
                                .background(Color(with(JournalBitmapExporter) { exportColors.colorFor(role) }), CircleShape)
                                .border(2.dp, if (draftBackgroundColorRole.value == role) colorScheme.primary else Color.Transparent, CircleShape)
                                .clickable { setBackgroundColorRole(role) }
                                .semantics { contentDescription = role.name },
                        )
                    }
                }
                // One button for each paper type. The type already chosen in the draft is
                // disabled.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    JournalBackgroundType.entries.forEach { type ->
                        TextButton(onClick = { selectFormatType(type) }, enabled = draftBackgroundType.value != type) {
                            Text(journalBackgroundLabel(type))
                        }
                    }
                    // The Apply button confirms the three drafts into the page and saves. It stays
                    // disabled while a save or a paper gesture is running.
                    TextButton(
                        onClick = ConfirmFormatModeAction(
                            accountId, scope, activeEditorToolName, currentPage, snackbarHostState, draftBackgroundType,
                            draftBackgroundTransform, draftBackgroundColorRole, undoHistory, redoHistory,
                            hasUnsavedLocalChanges, onTransientPageChanged, repository, brushSessionGeneration,
                            brushConfirmationPending, brushBackPending, saving, nextSaveOperationId, activeSaveOperationId,
                            latestSurfaceActive, brushCommitGateMutex, editingTextElement, textCursorRequest,
                            selectedElementId, editorLifecycle, surfaceActiveState, persistenceMutex, onSaved, persistedPage,
                        ),
                        enabled = !saving.value && !isBackgroundTransforming.value,
                    ) { Text("应用") }
                }
            } else Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The text, sticker and image buttons all require idle.
                TextButton(
                    onClick = BeginTextEditingAction(
                        recentTextStyle, accountId, editingTextElement, onTransientPageChanged, currentPage,
                        textCursorRequest, undoHistory, redoHistory, hasUnsavedLocalChanges, repository, selectedElementId,
                        editorLifecycle, surfaceActiveState, scope, latestSurfaceActive, snackbarHostState,
                        activeEditorToolName, brushSessionGeneration, brushConfirmationPending, brushBackPending,
                    ),
                    enabled = idle,
                ) { Text("文字") }
                // Each press adds the sticker at the current index; the index holder outlives a
                // page change.
                TextButton(
                    onClick = AddNextStickerAction(
                        nextStickerIndex, accountId, onTransientPageChanged, editingTextElement, currentPage,
                        textCursorRequest, undoHistory, redoHistory, hasUnsavedLocalChanges, repository, selectedElementId,
                        editorLifecycle, surfaceActiveState, scope, latestSurfaceActive, snackbarHostState, pendingInsert,
                        activeEditorToolName, brushSessionGeneration, brushConfirmationPending, brushBackPending,
                    ),
                    enabled = idle,
                ) { Text("贴纸") }
                // This prepares the insert point or replacement state before the picker opens.
                TextButton(
                    onClick = ImagePickerLaunchAction(
                        latestSurfaceActive, imagePickerLauncher, accountId, onTransientPageChanged, editingTextElement,
                        currentPage, textCursorRequest, undoHistory, redoHistory, hasUnsavedLocalChanges, repository,
                        selectedElementId, editorLifecycle, surfaceActiveState, scope, snackbarHostState,
                        activeEditorToolName, brushSessionGeneration, brushConfirmationPending, brushBackPending,
                        pendingInsert, replacingImageElementId,
                    ),
                    enabled = idle,
                ) { Text("图片") }
                // The brush button is not gated on idle: it stays enabled while strokes are
                // unsettled and is blocked only by a page deletion, a save or a pending brush
                // confirmation.
                TextButton(
                    onClick = if (brushActive) {
                        // With the brush active the button confirms the brush; its action receives
                        // the save holders and leave.
                        EmbeddedToolbarConfirmBrushAction(
                            keyboardController, activeEditorToolName, saving, brushCommitCount, brushConfirmationPending,
                            brushBackPending, selectedElementId, brushSessionGeneration, scope, latestSurfaceActive,
                            brushCommitGateMutex, nextSaveOperationId, activeSaveOperationId, accountId, onTransientPageChanged,
                            editingTextElement, currentPage, textCursorRequest, undoHistory, redoHistory,
                            hasUnsavedLocalChanges, repository, editorLifecycle, surfaceActiveState, snackbarHostState,
                            persistenceMutex, onSaved, persistedPage, leave,
                        )
                    } else {
                        // Without the brush the button switches the brush on.
                        EmbeddedToolbarCommitBrushAction(
                            accountId, onTransientPageChanged, editingTextElement, currentPage, textCursorRequest,
                            undoHistory, redoHistory, hasUnsavedLocalChanges, repository, selectedElementId, editorLifecycle,
                            surfaceActiveState, scope, latestSurfaceActive, snackbarHostState, activeEditorToolName,
                            brushHistory, brushSessionGeneration, brushConfirmationPending, brushBackPending,
                        )
                    },
                    enabled = !deletingPage.value && !saving.value && !brushConfirmationPending.value,
                ) { Text(if (brushActive) "完成画笔" else "画笔") }
                // The paper button opens format mode only while idle and with the brush off.
                TextButton(
                    onClick = EmbeddedToolbarFormatModeAction(
                        accountId, scope, keyboardController, currentPage, snackbarHostState, onTransientPageChanged,
                        editingTextElement, textCursorRequest, undoHistory, redoHistory, hasUnsavedLocalChanges, repository,
                        selectedElementId, editorLifecycle, surfaceActiveState, latestSurfaceActive, draftBackgroundType,
                        draftBackgroundTransform, draftBackgroundColorRole, activeEditorToolName, brushSessionGeneration,
                        brushConfirmationPending, brushBackPending,
                    ),
                    enabled = idle && !brushActive,
                ) { Text("纸张") }
            }
            // The footer content is built and invoked here; it gets the book position and wraps
            // the page-turn callbacks in fresh lambdas.
            EditScreenFooterContent(
                exportProgress, exportState, exportJob, bookGlobalPageNumber, bookTotalPages, hasPreviousBookPage,
                actionPolicy, hasNextBookPage, currentPage.value.hasContent(), saving, copyingMedia, exporting,
                brushCommitCount, scope, latestSurfaceActive, brushCommitGateMutex, deletingPage, accountId,
                onTransientPageChanged, editingTextElement, currentPage, textCursorRequest, undoHistory, redoHistory,
                hasUnsavedLocalChanges, repository, selectedElementId, editorLifecycle, surfaceActiveState,
                snackbarHostState, activeEditorToolName, nextSaveOperationId, activeSaveOperationId,
                { onPreviousBookPage() }, persistedPage, persistenceMutex, onSaved, { saved -> onNextBookPage(saved) },
            ).invoke()
        }
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }
    if (showDeletePageConfirmation.value) {
        // Shown while the confirmation flag is set. The confirm slot gets onDeleted and onBack for
        // after the deletion.
        AlertDialog(
            onDismissRequest = DeletePageDismissAction(deletingPage, showDeletePageConfirmation),
            confirmButton = {
                DeletePageConfirmAction(
                    scope, deletingPage, currentPage, showDeletePageConfirmation, latestSurfaceActive, true,
                    onDeleted, onBack, snackbarHostState, repository, accountId,
                )
            },
            dismissButton = { DeletePageButton(showDeletePageConfirmation, deletingPage) },
            title = { Text("删除本页") },
        )
    }
}

/**
 * An image picked for the page: it takes the place of the element being replaced, or goes at the
 * pending insert point (the page centre without one), sized from the image's own bounds.
 */
/**
 * The page drawn at its own proportions: elements by z order in page units scaled to the view.
 * A tap reports its page point; with the brush on, a drag draws a stroke that is handed on when
 * the finger lifts.
 */
@Composable
private fun JournalPageCanvas(
    page: JournalPage,
    selectedElementId: String?,
    mediaSource: (PageElement.ImageElement) -> JournalMediaSource?,
    brushActive: Boolean,
    backgroundType: JournalBackgroundType,
    backgroundTransform: JournalBackgroundTransform,
    backgroundColorRole: JournalTextColorRole,
    formatMode: Boolean,
    onBackgroundTransformStart: () -> Unit,
    onBackgroundTransformChanged: (JournalBackgroundTransform) -> Unit,
    onBackgroundTransformEnd: () -> Unit,
    draggable: (PageElement) -> Boolean,
    onPrepareElementGestureTarget: (PageElement) -> Unit,
    elementGestureHandler: (String) -> HandnoteGestureHandler,
    onElementTrashDrop: (String) -> Unit,
    onTap: (Float, Float) -> Unit,
    onStrokeStarted: () -> JournalBrushCommitToken,
    onStrokeFinished: (JournalBrushCommitToken, List<JournalStrokePoint>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same export colour table as the editor, so roles resolve to the same colours on screen
    // and in exports.
    val colors = MaterialTheme.colorScheme.toJournalExportColors()
    fun roleColor(role: JournalTextColorRole) = Color(with(JournalBitmapExporter) { colors.colorFor(role) })
    // The points of the stroke being drawn. It is emptied when the drag ends or is cancelled.
    val preview = remember { mutableStateOf(emptyList<JournalStrokePoint>()) }
    // The id of the element being dragged. While it is set, the trash zone is drawn.
    val draggingId = remember { mutableStateOf<String?>(null) }
    val isTrashDropHovered = remember { mutableStateOf(false) }
    // Holds each draggable element's gesture handler by id. Entries are added when an element's
    // pointer input starts and removed when it ends.
    val gestureRouter = remember { HandnoteGestureRouter() }
    // The pointer handlers below run for the whole gesture, so they read the page through this
    // state rather than the parameter captured at their start.
    val latestPageState = rememberUpdatedState(page)
    val latestPage by latestPageState
    // The paper's placement follows the page (or the format draft) except while a background
    // gesture leads it; the gesture's result is handed on when it ends.
    val localBackgroundTransform = remember { mutableStateOf(backgroundTransform) }
    // Passed to the sync step so that a new transform from outside does not override the local one
    // while a paper gesture leads it.
    val backgroundGestureActive = remember { mutableStateOf(false) }
    // Runs each time the incoming transform changes.
    LaunchedEffect(backgroundTransform) {
        syncLocalBackgroundTransform(backgroundTransform, backgroundGestureActive, localBackgroundTransform)
    }
    // These wrappers let the long-running pointer blocks call the newest callbacks without
    // restarting.
    val latestBackgroundTransform = rememberUpdatedState(backgroundTransform)
    val latestOnBackgroundTransformStart = rememberUpdatedState(onBackgroundTransformStart)
    val latestOnBackgroundTransformChanged = rememberUpdatedState(onBackgroundTransformChanged)
    val latestOnBackgroundTransformEnd = rememberUpdatedState(onBackgroundTransformEnd)
    val latestPrepare = rememberUpdatedState(onPrepareElementGestureTarget)
    val latestGestureHandler by rememberUpdatedState(elementGestureHandler)
    val latestTrashDrop = rememberUpdatedState(onElementTrashDrop)
    // A no-op; the drag handlers call it at start and end.
    val dragStateChanged = rememberUpdatedState<(Boolean) -> Unit> {}
    // Releasing a dragged element with the finger in this zone at the page's foot deletes it.
    val trash = handnoteTrashDropZoneForPage(page.canvasWidth, page.canvasHeight, page.canvasWidth / 3f, page.canvasHeight / 10f, page.canvasHeight / 40f)
    // Top-aligned, so when the page is limited by width the spare height falls below it.
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.TopCenter) {
        // Both sides are floored at 1 so that an empty canvas cannot divide by zero; a 1080 by
        // 1440 page gives 0.75.
        val aspect = page.canvasWidth.coerceAtLeast(1f) / page.canvasHeight.coerceAtLeast(1f)
        // Fits the page inside the box. For example, 360dp by 400dp with aspect 0.75 gives
        // min(360, 300) = 300dp wide and 400dp tall.
        val width = minOf(maxWidth, maxHeight * aspect)
        val density = LocalDensity.current
        // Pixels per page unit. For example, 300dp at density 2 is 600px, and 600 / 1080 ≈ 0.556.
        val unit = with(density) { width.toPx() } / page.canvasWidth.coerceAtLeast(1f)
        // Converts page units to dp through unit, so element offsets and sizes follow the scale.
        fun Float.units() = with(density) { (this@units * unit).toDp() }
        val latestOnTap by rememberUpdatedState(onTap)
        // Wraps the stroke-start callback so the brush gesture always gets a token from the newest
        // one.
        val latestStart = BrushCommitTokenProvider(rememberUpdatedState(onStrokeStarted))
        val latestFinish by rememberUpdatedState(onStrokeFinished)
        val latestScale = rememberUpdatedState(unit)
        // The trash zone in canvas pixels: the drag handlers compare canvas positions with it.
        val trashRect = Rect(trash.left * unit, trash.top * unit, trash.right * unit, trash.bottom * unit)
        // The start, update and end handlers share the router and the hover flag, so the trash
        // highlight follows the live drag.
        val startDrag = ElementDragStartHandler(latestPrepare, gestureRouter, dragStateChanged, draggingId, isTrashDropHovered)
        val updateDrag = ElementDragUpdateHandler(latestScale, rememberUpdatedState(Offset.Zero), trashRect, gestureRouter, isTrashDropHovered)
        val endDrag = ElementDragEndHandler(trashRect, gestureRouter, latestTrashDrop, dragStateChanged, draggingId, isTrashDropHovered)
        // Sized to the fitted width and width / aspect, and clipped so that elements cannot draw
        // past the page edge.
        Box(
            modifier = Modifier
                .size(width, width / aspect)
                .clipToBounds()
                .drawBehind {
                    // The paper uses the local transform, so it follows a paper gesture frame by
                    // frame; unit scales the pattern.
                    drawIntoCanvas { canvas ->
                        JournalBitmapExporter.drawBackground(
                            canvas.nativeCanvas, backgroundType, localBackgroundTransform.value, backgroundColorRole,
                            width = size.width, height = size.height, colors = colors, patternScale = unit,
                            density = density.density,
                        )
                    }
                }
                .semantics { contentDescription = "手记页面" }
                .pointerInput(brushActive, formatMode, unit) {
                    // The block restarts when the brush, the format mode or the scale changes, and
                    // exactly one of the three detectors runs.
                    if (brushActive) {
                        // A session and a token exist for each drag; both are cleared at its end
                        // or cancel.
                        var session: JournalBrushStrokeSession? = null
                        var token: JournalBrushCommitToken? = null
                        // Converts pixel offsets to page units.
                        fun Offset.point() = JournalStrokePoint(x / unit, y / unit)
                        // A cancelled drag still passes its token on with an empty point list, so
                        // the counted stroke still finishes and settles.
                        detectDragGestures(
                            onDragStart = { offset ->
                                token = latestStart()
                                session = JournalBrushStrokeSession().apply { start(offset.point()) }
                            },
                            onDrag = { change, _ ->
                                session?.add(change.position.point())
                                preview.value = session?.preview().orEmpty().toList()
                            },
                            onDragEnd = {
                                val points = session?.finish().orEmpty()
                                preview.value = emptyList()
                                token?.let { latestFinish(it, points) }
                                session = null
                                token = null
                            },
                            onDragCancel = {
                                session?.cancel()
                                preview.value = emptyList()
                                token?.let { latestFinish(it, emptyList()) }
                                session = null
                                token = null
                            },
                        )
                    } else if (formatMode) {
                        // In format mode, drags on the page move the paper rather than elements;
                        // the gesture writes the local transform and reports start, change and
                        // end.
                        detectBackgroundTransformGestures(
                            this, true, false, null, true, latestPageState, latestScale, localBackgroundTransform,
                            latestBackgroundTransform, latestOnBackgroundTransformStart, backgroundGestureActive,
                            latestOnBackgroundTransformChanged, latestOnBackgroundTransformEnd,
                        )
                    } else {
                        // Taps are converted to page units, e.g. a tap at 278px with unit 0.556
                        // becomes x = 500.
                        detectTapGestures { offset -> latestOnTap(offset.x / unit, offset.y / unit) }
                    }
                },
        ) {
            // Elements are drawn in ascending zIndex, so later ones are on top. sortedBy keeps
            // page order among ties.
            page.elements.sortedBy { it.zIndex }.forEach { element ->
                val box = Modifier
                    .offset(element.x.units(), element.y.units())
                    .size(element.width.units(), element.height.units())
                    .graphicsLayer(scaleX = element.scale, scaleY = element.scale, rotationZ = element.rotation)
                    .then(if (element.id == selectedElementId) Modifier.border(1.dp, MaterialTheme.colorScheme.primary) else Modifier)
                    .then(
                        if (!brushActive && draggable(element)) {
                            // The drag input is keyed to the element id and the scale; it is
                            // absent with the brush on or for elements that are not draggable.
                            Modifier.pointerInput(element.id, unit) {
                                // Pointer positions come in the element's own space; the handlers
                                // take them on the canvas, where the trash zone lies.
                                fun current() = latestPage.elements.firstOrNull { it.id == element.id } ?: element
                                // The pointer is mapped from the element's local space to the
                                // page, then multiplied by unit into canvas pixels, the same space
                                // as trashRect.
                                fun onCanvas(local: Offset) = pagePointForJournalElementLocalPointer(current(), local, unit) * unit
                                // Fed canvas positions on each move. Its velocity goes to the
                                // update handler.
                                val velocity = VelocityTracker()
                                // The last canvas position seen. The end handler tests it against
                                // the trash zone.
                                var last = Offset.Zero
                                // The handler is registered when this block starts, and the
                                // finally below removes it when the block ends on restart or
                                // disposal.
                                gestureRouter.register(element.id, latestGestureHandler(element.id))
                                try {
                                    // Each drag event is consumed so it does not also reach the
                                    // container's tap or drag detectors.
                                    detectDragGestures(
                                        onDragStart = { at ->
                                            velocity.resetTracking()
                                            last = onCanvas(at)
                                            startDrag(current())
                                        },
                                        onDrag = { change, amount ->
                                            change.consume()
                                            last = onCanvas(change.position)
                                            velocity.addPosition(change.uptimeMillis, last)
                                            val speed = velocity.calculateVelocity()
                                            updateDrag(current(), last, amount, speed.x, speed.y)
                                        },
                                        onDragEnd = { endDrag(current(), last, true) },
                                        onDragCancel = { endDrag(current(), last, false) },
                                    )
                                } finally {
                                    gestureRouter.unregister(element.id)
                                }
                            }
                        } else {
                            Modifier
                        },
                    )
                // Draws each element by type: text at fontSizeSp × unit, a sticker image or its
                // label when the id has no asset, an image loaded with the source's headers, a
                // stroke path, a plain box for video, and nothing for format elements.
                when (element) {
                    is PageElement.TextElement -> Text(
                        text = element.text,
                        color = roleColor(element.colorRole),
                        fontSize = (element.fontSizeSp * unit).sp,
                        fontWeight = if (element.bold) FontWeight.Bold else null,
                        fontStyle = if (element.italic) FontStyle.Italic else null,
                        modifier = box.padding(4.dp),
                    )
                    is PageElement.StickerElement -> pelvaniaStickerById(element.stickerId)?.let { asset ->
                        Image(painter = painterResource(asset.drawableRes), contentDescription = element.label, modifier = box)
                    } ?: Text(element.label, modifier = box)
                    is PageElement.ImageElement -> AsyncImage(
                        model = mediaSource(element)?.let { source ->
                            ImageRequest.Builder(LocalContext.current).data(source.uri)
                                .apply { source.headers.forEach { (key, value) -> addHeader(key, value) } }
                                .build()
                        },
                        contentDescription = "图片",
                        contentScale = ContentScale.Crop,
                        modifier = box.background(MaterialTheme.colorScheme.surfaceContainerHigh),
                    )
                    is PageElement.BrushElement -> Canvas(modifier = box) {
                        // Stroke points and width are in page units and scaled by unit here.
                        drawStroke(element.points, unit, roleColor(element.colorRole), element.strokeWidth * unit, element.opacity)
                    }
                    is PageElement.VideoElement -> Box(box.background(MaterialTheme.colorScheme.surfaceContainerHigh))
                    is PageElement.FormatElement -> Unit
                }
            }
            // The trash zone shows only during an element drag, in the error colour while hovered.
            if (draggingId.value != null) {
                Box(
                    modifier = Modifier
                        .offset(trash.left.units(), trash.top.units())
                        .size((trash.right - trash.left).units(), (trash.bottom - trash.top).units())
                        .background(if (isTrashDropHovered.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.errorContainer),
                    contentAlignment = Alignment.Center,
                ) { Text("拖到这里删除", color = MaterialTheme.colorScheme.onErrorContainer) }
            }
            // The live preview is drawn at a fixed 6 page units, the ON_SURFACE role and full
            // opacity, whatever brush settings are chosen.
            if (preview.value.isNotEmpty()) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawStroke(preview.value, unit, roleColor(JournalTextColorRole.ON_SURFACE), 6f * unit, 1f)
                }
            }
        }
    }
}

/**
 * Scales the points by unit and joins them with straight segments, using round caps and joins.
 */
private fun DrawScope.drawStroke(points: List<JournalStrokePoint>, unit: Float, color: Color, width: Float, opacity: Float) {
    // With no points, nothing is drawn.
    if (points.isEmpty()) return
    val path = Path().apply {
        moveTo(points.first().x * unit, points.first().y * unit)
        points.drop(1).forEach { lineTo(it.x * unit, it.y * unit) }
        // A single point becomes a zero-length segment, so the round cap draws a dot.
        if (points.size == 1) lineTo(points.first().x * unit, points.first().y * unit)
    }
    // Opacity is clamped to 0..1 before it becomes the colour's alpha.
    drawPath(path, color.copy(alpha = opacity.coerceIn(0f, 1f)), style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round))
}
