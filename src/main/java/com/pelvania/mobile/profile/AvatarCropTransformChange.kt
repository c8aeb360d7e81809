/*
 * Accepts a proposed transform and stores it only after passing it through coerceForAvatarCrop
 * with the current bitmap and frame size.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import android.graphics.Bitmap
import androidx.compose.ui.unit.IntSize

private class AvatarCropTransformChange(
    private val sourceBitmap: State<Bitmap?>,
    private val cropFrameSize: MutableState<IntSize>,
    private val transform: MutableState<AvatarCropTransform>
) {
    operator fun invoke(nextTransform: AvatarCropTransform) {
        // The raw nextTransform is never stored directly.
        transform.value = nextTransform.coerceForAvatarCrop(
            bitmap = sourceBitmap.value,
            cropFrameSize = cropFrameSize.value
        )
    }
}
