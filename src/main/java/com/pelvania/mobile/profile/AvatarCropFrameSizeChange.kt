/*
 * Stores a new crop frame size, then re-runs the current transform through coerceForAvatarCrop. It
 * uses that size and the current bitmap, which may be null.
 */
package com.pelvania.mobile.profile

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize

private class AvatarCropFrameSizeChange(
    private val cropFrameSize: MutableState<IntSize>,
    private val transform: MutableState<AvatarCropTransform>,
    private val sourceBitmap: State<Bitmap?>
) {
    operator fun invoke(size: IntSize) {
        cropFrameSize.value = size
        // Uses the size argument, which now equals cropFrameSize.value.
        transform.value = transform.value.coerceForAvatarCrop(
            bitmap = sourceBitmap.value,
            cropFrameSize = size
        )
    }
}
