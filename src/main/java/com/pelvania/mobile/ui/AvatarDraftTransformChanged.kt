/*
 * Accepts a proposed crop transform, clamps it against the current bitmap and crop frame size, and
 * stores the result only if it differs from the stored transform.
 */
package com.pelvania.mobile.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.profile.AvatarCropTransform
import com.pelvania.mobile.profile.coerceForAvatarCrop

private class AvatarDraftTransformChanged(
    private val bitmapState: State<Bitmap>,
    private val cropFrameSizeState: MutableState<IntSize>,
    private val transformState: MutableState<AvatarCropTransform>,
) : (AvatarCropTransform) -> Unit {
    override fun invoke(nextTransform: AvatarCropTransform) {
        // The clamp uses the frame size currently held in state, so it relies on the frame resize
        // handler having already recorded the latest size.
        val coercedTransform = nextTransform.coerceForAvatarCrop(
            bitmap = bitmapState.value,
            cropFrameSize = cropFrameSizeState.value,
        )
        if (coercedTransform != transformState.value) {
            transformState.value = coercedTransform
        }
    }
}
