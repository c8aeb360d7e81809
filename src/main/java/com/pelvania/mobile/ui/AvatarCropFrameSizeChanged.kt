/*
 * Handles a resize of the avatar crop frame by carrying the current crop transform over from the
 * old frame size to the new one. It then clamps the transform against the bitmap and the new size,
 * and stores the new frame size.
 */
package com.pelvania.mobile.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.profile.AvatarCropTransform
import com.pelvania.mobile.profile.coerceForAvatarCrop
import com.pelvania.mobile.profile.reframeAvatarCropTransform

private class AvatarCropFrameSizeChanged(
    private val transformState: MutableState<AvatarCropTransform>,
    private val cropFrameSizeState: MutableState<IntSize>,
    private val bitmapState: State<Bitmap>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        // Carry the current transform over from the old frame size to the new one before storing the new size.
        val reframedTransform = transformState.value
            .reframeAvatarCropTransform(cropFrameSizeState.value, size)
            .coerceForAvatarCrop(
                bitmap = bitmapState.value,
                cropFrameSize = size,
            )
        // This assignment has to come after the reframe above, because the reframe reads the old
        // size from this same state; storing the size first would reframe from the new size to
        // itself.
        cropFrameSizeState.value = size
        // The assignment is skipped when clamping leaves the transform equal to the stored one,
        // which avoids a redundant state write.
        if (reframedTransform != transformState.value) {
            transformState.value = reframedTransform
        }
    }
}
