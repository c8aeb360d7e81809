/*
 * Turns a sticker pick into a call to selectStickerAsset, capturing everything that call needs so
 * the picker can hold a plain function of the asset. The captured values cover the tool selection,
 * the page with its undo and redo stacks, text-editing and cursor state, element selection, the
 * repository and unsaved-changes flag, the snackbar and coroutine scope, the pending insert, and
 * the brush session generation with its confirmation and back flags. No work happens here: each
 * call forwards all captured holders and the asset unchanged.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvania.mobile.sticker.PelvaniaStickerAsset
import kotlinx.coroutines.CoroutineScope

internal class StickerAssetSelected(
    private val activeEditorToolName: MutableState<String?>,
    private val accountId: String,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val editingTextElement: MutableState<PageElement.TextElement?>,
    private val currentPage: MutableState<JournalPage>,
    private val textCursorRequest: MutableState<JournalTextCursorRequest?>,
    private val undoHistory: MutableState<List<JournalPage>>,
    private val redoHistory: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChanges: MutableState<Boolean>,
    private val repository: SharedJournalRepository,
    private val selectedElementId: MutableState<String?>,
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val surfaceActiveState: State<Boolean>,
    private val scope: CoroutineScope,
    private val latestSurfaceActive: JournalArbitrationLatestSurfaceActive,
    private val snackbarHostState: SnackbarHostState,
    private val pendingInsert: MutableState<PendingInsert?>,
    private val brushSessionGeneration: MutableState<Long>,
    private val brushConfirmationPending: MutableState<Boolean>,
    private val brushBackPending: MutableState<Boolean>
) : (PelvaniaStickerAsset) -> Unit {
    /**
     * Holders rather than their values are passed, so selectStickerAsset sees whatever they
     * contain at the moment the sticker is picked, not at construction.
     */
    override fun invoke(asset: PelvaniaStickerAsset) {
        selectStickerAsset(
            activeEditorToolName = activeEditorToolName,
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
            pendingInsert = pendingInsert,
            brushSessionGeneration = brushSessionGeneration,
            brushConfirmationPending = brushConfirmationPending,
            brushBackPending = brushBackPending,
            asset = asset
        )
    }
}
