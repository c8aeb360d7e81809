/*
 * Checks that the crop is ready, then encodes the current bitmap into crop bytes off the main
 * thread and passes back a copy of the draft labeled image/jpeg. It sets the shared processing
 * flag for the length of the encode. It holds bitmapLeaseLock, the same lock SourceBitmapRecycler
 * takes before it recycles the bitmap.
 */
package com.pelvania.mobile.records

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.profile.AvatarCropTransform
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun confirmCrop(
    cropReady: Boolean,
    currentBitmap: Bitmap?,
    bitmapLeaseLock: Any,
    scope: CoroutineScope,
    localError: MutableState<String?>,
    cropImageFrameSize: MutableState<IntSize>,
    cropFrameSize: MutableState<IntSize>,
    processing: MutableState<Boolean>,
    onConfirm: (LifeScreenPhotoDraft) -> Unit,
    draft: LifeScreenPhotoDraft,
    transform: MutableState<AvatarCropTransform>,
) {
    // When the crop is not ready, the user sees a "try again later" error and no work is launched.
    if (!cropReady) {
        localError.value = "图片正在准备，请稍后再试。"
        return
    }
    // A null bitmap returns quietly, with no error shown and processing left unchanged.
    val bitmap = currentBitmap ?: return
    // Both frame sizes are read before the launch, so the encode uses their values from the moment
    // of the tap. The transform is read later, inside the coroutine.
    val imageFrameSize = cropImageFrameSize.value
    val cropSize = cropFrameSize.value
    processing.value = true
    localError.value = null
    scope.launch {
        // Cancellation propagates; any other failure is reported as a crop error.
        val bytes = try {
            withContext(Dispatchers.Default) {
                synchronized(bitmapLeaseLock) {
                    encodeLifeScreenCellCropBytes(
                        bitmap,
                        imageFrameSize,
                        cropSize,
                        transform.value.coerceForLifeScreenCrop(imageFrameSize, cropSize),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } finally {
            // This runs on success, failure and cancellation alike, so the processing flag is
            // always cleared.
            processing.value = false
        }
        // Null means the encoder threw. The error is shown and onConfirm is not called.
        if (bytes == null) {
            localError.value = "裁剪失败，请重新调整后再试。"
        } else {
            // The file name is recomputed from the draft's original name so that it matches the
            // new JPEG output.
            onConfirm(
                draft.copy(
                    mimeType = "image/jpeg",
                    bytes = bytes,
                    fileName = lifeScreenCropOutputFileName(draft.fileName),
                ),
            )
        }
    }
}
