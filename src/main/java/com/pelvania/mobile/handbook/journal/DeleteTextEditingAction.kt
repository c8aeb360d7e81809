/*
 * Captures keyboard, page, history, selection, lifecycle, surface and snackbar state so that
 * deleteTextEditing can be handed out as a no-argument callback. Each call forwards all fifteen
 * captured values unchanged. The State and MutableState holders go through as objects, so the
 * callee works on their live contents rather than on copies taken at construction.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

/**
 * keyboardController is nullable and is passed on as is, so the callee may receive null.
 * surfaceActiveState is a read-only State, so this path gives no way to change it.
 */
internal class DeleteTextEditingAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val editingTextElement: MutableState<PageElement.TextElement?>,
    private val currentPage: MutableState<JournalPage>,
    private val undoHistory: MutableState<List<JournalPage>>,
    private val redoHistory: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChanges: MutableState<Boolean>,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val repository: SharedJournalRepository,
    private val currentAccountId: String,
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val surfaceActiveState: State<Boolean>,
    private val scope: CoroutineScope,
    private val latestSurfaceActive: LatestSurfaceActiveCallback,
    private val snackbarHostState: SnackbarHostState,
    private val selectedElementId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // This order differs from the reordering actions, with selectedElementId last and
        // currentAccountId after repository, so it must track deleteTextEditing's own signature.
        deleteTextEditing(
            keyboardController,
            editingTextElement,
            currentPage,
            undoHistory,
            redoHistory,
            hasUnsavedLocalChanges,
            onLocalPageChanged,
            repository,
            currentAccountId,
            editorLifecycle,
            surfaceActiveState,
            scope,
            latestSurfaceActive,
            snackbarHostState,
            selectedElementId
        )
    }
}
