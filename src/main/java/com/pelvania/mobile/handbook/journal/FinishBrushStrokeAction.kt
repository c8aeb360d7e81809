/*
 * Hands each brush commit to finishBrushStroke, together with the editor state captured at
 * construction: the page, brush settings, undo, redo and brush history, selection, repository,
 * scope, mutex and snackbar host. Because invoke is a suspend function, it can only be called from
 * a coroutine or another suspend function, and it returns when finishBrushStroke returns.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// 画笔笔画提交后交给 finishBrushStroke 处理。
internal interface FinishBrushStrokeAction : suspend (JournalBrushCommit) -> Unit

/**
 * persistenceMutex only serializes work if the same instance is shared with the other code that
 * locks it.
 */
internal class RealFinishBrushStrokeAction(
    private val accountId: String,
    private val editorInstance: Any,
    private val currentPage: MutableState<JournalPage>,
    private val brushSessionGeneration: MutableState<Long>,
    private val activeEditorToolName: MutableState<String?>,
    private val brushToolName: MutableState<String>,
    private val brushStyleName: MutableState<String>,
    private val brushColorRoleName: MutableState<String>,
    private val brushStrokeWidth: MutableState<Float>,
    private val brushOpacity: MutableState<Float>,
    private val undoHistory: MutableState<List<JournalPage>>,
    private val redoHistory: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChanges: MutableState<Boolean>,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val repository: SharedJournalRepository,
    private val brushHistory: MutableState<JournalBrushHistory>,
    private val scope: CoroutineScope,
    private val persistenceMutex: Mutex,
    private val latestSurfaceActive: LatestSurfaceActive,
    private val snackbarHostState: SnackbarHostState,
    private val selectedElementId: MutableState<String?>
) : FinishBrushStrokeAction {
    override suspend fun invoke(commit: JournalBrushCommit) {
        // Arguments go by position, and several neighbours share a type (three
        // MutableState<String>, two MutableState<Float>, two history lists). Reordering here or in
        // finishBrushStroke would still compile while mixing up values.
        finishBrushStroke(
            accountId,
            editorInstance,
            currentPage,
            brushSessionGeneration,
            activeEditorToolName,
            brushToolName,
            brushStyleName,
            brushColorRoleName,
            brushStrokeWidth,
            brushOpacity,
            undoHistory,
            redoHistory,
            hasUnsavedLocalChanges,
            onLocalPageChanged,
            repository,
            brushHistory,
            scope,
            persistenceMutex,
            latestSurfaceActive,
            snackbarHostState,
            selectedElementId,
            commit
        )
    }
}
