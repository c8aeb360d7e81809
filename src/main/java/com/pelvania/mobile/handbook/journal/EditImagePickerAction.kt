/*
 * Copies a picked media Uri into local storage and builds an image or video element from it. The
 * element either replaces one the current account owns on the page or is inserted at the pending
 * insert point. It is then committed to the current page through updateCurrentPage, together with
 * the undo/redo history and the unsaved-changes state. Because the user can leave while copying
 * runs, latestSurfaceActive is checked again before each user-visible step. The finally block
 * deletes the copied file unless the element was committed.
 */
package com.pelvania.mobile.handbook.journal

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * pageAtPick is the page as it was when the pick started, while currentPage and the other
 * MutableState fields are read and written live. This split lets the action notice that the page
 * has changed during the copy.
 */
internal class EditImagePickerAction(
    private val latestSurfaceActive: () -> Boolean,
    private val context: Context,
    private val uri: Uri,
    private val snackbarHostState: SnackbarHostState,
    private val elementIdToReplace: String?,
    private val pageAtPick: JournalPage,
    private val insert: PendingInsert,
    private val currentAccountId: String,
    private val currentPage: MutableState<JournalPage>,
    private val hasShownMultipleVideoAudioNotice: MutableState<Boolean>,
    private val undoHistory: MutableState<List<JournalPage>>,
    private val redoHistory: MutableState<List<JournalPage>>,
    private val hasUnsavedLocalChanges: MutableState<Boolean>,
    private val onLocalPageChanged: (JournalPage) -> Unit,
    private val repository: SharedJournalRepository,
    private val selectedElementId: MutableState<String?>,
    private val activeEditorToolName: MutableState<String?>,
    private val brushSessionGeneration: MutableState<Long>,
    private val brushConfirmationPending: MutableState<Boolean>,
    private val brushBackPending: MutableState<Boolean>,
    private val copyingMedia: MutableState<Boolean>,
) {
    /**
     * Every early return leaves committed false, so the finally block removes any file already
     * copied and resets copyingMedia.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        var copiedMediaPath: String? = null
        var committed = false
        try {
            // If the editor surface is gone before anything starts, the action ends without
            // copying or reporting anything.
            if (!latestSurfaceActive()) {
                return
            }
            // 1. 复制媒体到本地存储
            copiedMediaPath = try {
                persistJournalMediaLocally(context, uri)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                null
            }
            if (copiedMediaPath == null) {
                if (latestSurfaceActive()) {
                    snackbarHostState.showSnackbar("所选媒体无法读取，请重试。")
                }
                return
            }
            // This check comes after the copy, which may take long; returning here still triggers
            // cleanup of the copied file in finally.
            if (!latestSurfaceActive()) {
                return
            }
            val mimeType = resolveJournalMimeType(context, uri)
            // An unrecognised type aborts the action, and the already-copied file is discarded in
            // finally.
            if (mimeType == null) {
                if (latestSurfaceActive()) {
                    snackbarHostState.showSnackbar("所选媒体类型无法识别，请重新选择图片或视频。")
                }
                return
            }
            // Only a "video/" prefix selects a video; every other MIME type is built as an image.
            val isVideo = mimeType.startsWith("video/")
            // 2. 如果是替换，找到原 element
            val targetElement = elementIdToReplace?.let { targetId ->
                pageAtPick.elements.firstOrNull { it.id == targetId }
                    ?.takeIf { it.isOwnedBy(currentAccountId) }
            }
            // The measured dimensions only feed the preset size, so they have no effect when an
            // element is being replaced.
            val processedDimensions = readJournalMediaDimensions(context, uri, isVideo)
            val preset = calculateJournalMediaPlacementSize(
                pageWidth = pageAtPick.canvasWidth,
                pageHeight = pageAtPick.canvasHeight,
                sourceWidth = processedDimensions.width,
                sourceHeight = processedDimensions.height,
            )
            // A replacement keeps the old element's geometry. For example, replacing a 200x150
            // element at (40, 60) rotated 15 keeps those values. A new element gets the preset
            // size at the insert point, scale 1, rotation 0 and the page's next z-index.
            val width = targetElement?.width ?: preset.width
            val height = targetElement?.height ?: preset.height
            val posX = targetElement?.x ?: insert.x
            val posY = targetElement?.y ?: insert.y
            val scale = targetElement?.scale ?: 1f
            val rotation = targetElement?.rotation ?: 0f
            val z = targetElement?.zIndex ?: pageAtPick.nextZIndex()
            val durationMs = if (isVideo) {
                readJournalVideoDurationMsForEditor(context, uri)
            } else {
                0L
            }
            // The creation time survives only when the replaced element was a video; replacing an
            // image with a video gets the current time.
            val createdAt = (targetElement as? PageElement.VideoElement)?.createdAt
                ?: System.currentTimeMillis()
            val newElement = if (isVideo) {
                PageElement.VideoElement(
                    id = targetElement?.id ?: UUID.randomUUID().toString(),
                    ownerAccountId = currentAccountId,
                    x = posX,
                    y = posY,
                    width = width,
                    height = height,
                    scale = scale,
                    rotation = rotation,
                    zIndex = z,
                    durationMs = durationMs,
                    createdAt = createdAt,
                    uri = copiedMediaPath,
                    mimeType = mimeType,
                )
            } else {
                PageElement.ImageElement(
                    id = targetElement?.id ?: UUID.randomUUID().toString(),
                    ownerAccountId = currentAccountId,
                    x = posX,
                    y = posY,
                    width = width,
                    height = height,
                    scale = scale,
                    rotation = rotation,
                    zIndex = z,
                    uri = copiedMediaPath,
                    mimeType = mimeType,
                )
            }
            // withElement is applied to the live page, not the snapshot, so edits made while
            // copying are kept. If the user switched pages, nothing is committed.
            val updatedPage = if (pageAtPick.id == currentPage.value.id) {
                currentPage.value.withElement(newElement)
            } else {
                null
            }
            if (updatedPage == null) {
                return
            }
            if (!latestSurfaceActive()) {
                return
            }
            // The video counts before and after this change decide whether the multiple-video
            // audio toast applies.
            val notice = resolveJournalVideoAudioNotice(
                pageAtPick.elements.count { it is PageElement.VideoElement },
                updatedPage.elements.count { it is PageElement.VideoElement },
                hasShownMultipleVideoAudioNotice.value,
            )
            // The shown-notice flag is updated only when the toast is actually displayed.
            if (notice.shouldShowToast && latestSurfaceActive()) {
                hasShownMultipleVideoAudioNotice.value = notice.hasShownMultipleVideoAudioNotice
                Toast.makeText(context, requireNotNull(notice.toastMessage), Toast.LENGTH_SHORT).show()
            }
            updateCurrentPage(
                currentPage,
                undoHistory,
                redoHistory,
                hasUnsavedLocalChanges,
                onLocalPageChanged,
                repository,
                currentAccountId,
                updatedPage,
            )
            // Selecting the new element and switching to the MEDIA tool happen only after the page
            // update has been applied.
            selectedElementId.value = newElement.id
            setActiveEditorTool(
                activeEditorToolName,
                brushSessionGeneration,
                brushConfirmationPending,
                brushBackPending,
                JournalEditorTool.MEDIA,
            )
            // 已提交到页面的媒体不再清理
            committed = true
        } finally {
            // An uncommitted copy is removed here, including on cancellation or any exception.
            if (!committed) {
                discardUncommittedJournalMedia(context, copiedMediaPath)
            }
            // The copying flag is reset on every exit path, so the UI never stays stuck in the
            // copying state.
            copyingMedia.value = false
        }
    }
}
