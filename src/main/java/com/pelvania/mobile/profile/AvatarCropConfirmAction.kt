/*
 * Exports the cropped avatar to a temp file on the IO dispatcher, then clears preparingCrop. It
 * either sets an error message or passes the file path to onConfirm. It only ever resets
 * preparingCrop to false and never sets it true.
 */
package com.pelvania.mobile.profile

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class AvatarCropConfirmAction(
    private val onConfirm: (String) -> Unit,
    private val context: Context,
    private val bitmap: Bitmap,
    private val measuredCropFrameSize: IntSize,
    private val transform: MutableState<AvatarCropTransform>,
    private val preparingCrop: MutableState<Boolean>,
    private val localErrorMessage: MutableState<String?>
) {
    suspend operator fun invoke() {
        // Export failures yield null so the page can show an error instead of crashing
        val croppedPath = withContext(Dispatchers.IO) {
            runCatching {
                // The stored transform goes through coerceForAvatarCrop with the measured frame
                // size before export, rather than being used as stored.
                exportAvatarCropToTempFile(
                    context = context,
                    bitmap = bitmap,
                    cropFrameSize = measuredCropFrameSize,
                    transform = transform.value.coerceForAvatarCrop(
                        bitmap = bitmap,
                        cropFrameSize = measuredCropFrameSize
                    )
                )
            }.getOrNull()
        }
        // This runs after withContext returns to the caller's context, so the flag clears on both
        // success and failure.
        preparingCrop.value = false
        if (croppedPath == null) {
            localErrorMessage.value = "裁剪头像失败，请重新调整后再试。"
        } else {
            onConfirm(croppedPath)
        }
    }
}
