/*
 * Builds the editor's top-bar controls (undo, redo, export to gallery and save) inside a RowScope.
 * Each control's enabled flag mixes plain Booleans that are fixed when the instance is created
 * with MutableState flags read during invoke. The busy flags, such as saving, exporting,
 * copyingMedia and deletingPage, and the brush commit count can therefore disable or re-enable
 * buttons on recomposition, while the plain Booleans change only with a new instance. The export
 * and save handlers come from saveCanvasToGalleryAction and savePageAction, which get the same
 * shared page, history, busy-flag and mutex holders, so every control works on one set of editor
 * state.
 */
package com.pelvania.mobile.handbook.journal

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Implementing a composable (RowScope) -> Unit lets an instance be passed where a top-bar actions
 * slot is expected. isActiveSurface, canUndoCurrentTool, canRedoCurrentTool, formatModeActive and
 * currentAccountId are values captured at construction. The MutableState and State fields are
 * shared holders: this class reads some of them for enabled checks and hands all of them on to the
 * action builders.
 */
internal class EditScreenTopBarActions(
    private val undoCurrentTool: () -> Unit,
    private val isActiveSurface: Boolean,
    private val canUndoCurrentTool: Boolean,
    private val redoCurrentTool: () -> Unit,
    private val canRedoCurrentTool: Boolean,
    private val actionPolicy: JournalEditorActionPolicy,
    private val formatModeActive: Boolean,
    private val saving: MutableState<Boolean>,
    private val copyingMedia: MutableState<Boolean>,
    private val exporting: MutableState<Boolean>,
    private val deletingPage: MutableState<Boolean>,
    private val brushCommitCount: MutableIntState,
    private val latestSurfaceActive: JournalEditScreenLatestSurfaceActive,
    private val context: Context,
    private val legacyGalleryPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val activeEditorToolName: MutableState<String?>,
    private val currentPage: MutableState<JournalPage>,
    private val editingTextElement: MutableState<PageElement.TextElement?>,
    private val currentAccountId: String,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val textCursorRequest: MutableState<JournalTextCursorRequest?>,
    private val undoHistory: MutableState<List<JournalPage>>,
    private val redoHistory: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChanges: MutableState<Boolean>,
    private val repository: SharedJournalRepository,
    private val selectedElementId: MutableState<String?>,
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val surfaceActiveState: State<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val exportState: MutableState<JournalExportState>,
    private val exportProgress: MutableState<Float>,
    private val exportGeneration: MutableState<Long>,
    private val colorScheme: ColorScheme,
    private val exportJob: MutableState<Job?>,
    private val brushCommitGateMutex: Mutex,
    private val nextSaveOperationId: MutableState<Long>,
    private val activeSaveOperationId: MutableState<Long?>,
    private val persistenceMutex: Mutex,
    private val onSaved: (JournalPage) -> Unit,
    private val persistedPage: MutableState<JournalPage>,
    private val onBack: () -> Unit,
) : @Composable (RowScope) -> Unit {
    // Runs during composition, so saveCanvasToGalleryAction and savePageAction are called again on
    // every invoke. Each call builds a fresh click handler from the same holder references. The
    // reads of saving, copyingMedia, exporting, deletingPage and brushCommitCount here subscribe
    // this composable to those states, so a change to any of them recomposes the bar.
    @Composable
    override fun invoke(topBarScope: RowScope) {
        // Undo needs an active surface, available undo history, none of the four busy flags set
        // and no brush commit in flight. For example, with one stroke still committing the count
        // is 1, so undo stays disabled even when history allows it, until the count drops back to
        // 0.
        IconButton(onClick = undoCurrentTool, enabled = isActiveSurface && canUndoCurrentTool && !saving.value && !copyingMedia.value && !exporting.value && !deletingPage.value && brushCommitCount.intValue == 0, content = { JournalUndoIcon() })
        // Redo uses the same gate as undo, with canRedoCurrentTool in place of canUndoCurrentTool.
        // When a busy flag is added, update both conditions, and the save condition below, so the
        // buttons stay consistent.
        IconButton(onClick = redoCurrentTool, enabled = isActiveSurface && canRedoCurrentTool && !saving.value && !copyingMedia.value && !exporting.value && !deletingPage.value && brushCommitCount.intValue == 0, content = { JournalRedoIcon() })
        // Export is gated only by the policy flag and pending brush commits. Surface activity and
        // the saving, copying and exporting flags are not checked here; they are passed into
        // saveCanvasToGalleryAction instead. Its arguments are positional and several share a type,
        // so keep their order matched to that constructor.
        IconButton(
            onClick =
                saveCanvasToGalleryAction(
                    latestSurfaceActive,
                    context,
                    legacyGalleryPermissionLauncher,
                    scope,
                    saving,
                    brushCommitCount,
                    copyingMedia,
                    exporting,
                    activeEditorToolName,
                    currentPage,
                    editingTextElement,
                    currentAccountId,
                    onLocalPageChanged,
                    textCursorRequest,
                    undoHistory,
                    redoHistory,
                    hasUnsavedLocalChanges,
                    repository,
                    selectedElementId,
                    editorLifecycle,
                    surfaceActiveState,
                    snackbarHostState,
                    exportState,
                    exportProgress,
                    exportGeneration,
                    colorScheme,
                    exportJob,
                ),
            enabled = actionPolicy.canExport && brushCommitCount.intValue == 0,
            content = { JournalExportPageIcon() },
        )
        // Save uses the undo gate without the history check, and stays disabled while format mode
        // is active. SavingButtonLabel gets the saving state holder rather than its current value,
        // so the label can follow it without a new instance.
        Button(
            onClick =
                savePageAction(
                    scope,
                    saving,
                    brushCommitCount,
                    latestSurfaceActive,
                    brushCommitGateMutex,
                    nextSaveOperationId,
                    activeSaveOperationId,
                    currentAccountId,
                    onLocalPageChanged,
                    editingTextElement,
                    currentPage,
                    textCursorRequest,
                    undoHistory,
                    redoHistory,
                    hasUnsavedLocalChanges,
                    repository,
                    selectedElementId,
                    editorLifecycle,
                    surfaceActiveState,
                    snackbarHostState,
                    persistenceMutex,
                    onSaved,
                    persistedPage,
                    onBack,
                ),
            enabled = isActiveSurface && !formatModeActive && !saving.value && !copyingMedia.value && !exporting.value && !deletingPage.value && brushCommitCount.intValue == 0,
            content = { SavingButtonLabel(saving) },
        )
    }
}
