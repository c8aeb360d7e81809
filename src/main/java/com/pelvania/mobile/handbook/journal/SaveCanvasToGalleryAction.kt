/*
 * Wraps the gallery-save operation in a zero-argument callback, so a button can start it without
 * knowing the editor's state. The returned lambda keeps references to the editor's state holders,
 * the permission launcher, the coroutine scope, the repository and the export bookkeeping. It
 * hands all of them to saveCanvasToGallery each time it is invoked.
 */
package com.pelvania.mobile.handbook.journal

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * State holders are passed as objects, so saveCanvasToGallery reads their values when the lambda
 * runs. currentAccountId and colorScheme are plain values captured when this lambda is built, so
 * the lambda must be rebuilt after they change. Arguments are positional and several share a type:
 * saving, copyingMedia and exporting are all MutableState<Boolean>, and undoHistory and
 * redoHistory are both MutableState<List<JournalPage>>. Reordering them still compiles but
 * silently mixes up the state.
 */
internal fun saveCanvasToGalleryAction(
    latestSurfaceActive: LatestSurfaceActive,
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
    colorScheme: androidx.compose.material3.ColorScheme,
    exportJob: MutableState<Job?>,
): () -> Unit = {
    saveCanvasToGallery(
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
    )
}
