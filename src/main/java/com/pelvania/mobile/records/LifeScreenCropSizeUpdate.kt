/*
 * Handles a report of new image-frame and crop-frame sizes: it stores both in shared state, then
 * rewrites the transform against them through coerceForLifeScreenCrop.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.profile.AvatarCropTransform

private class LifeScreenCropSizeUpdate(
    private val cropImageFrameSize: MutableState<IntSize>,
    private val cropFrameSize: MutableState<IntSize>,
    private val transform: MutableState<AvatarCropTransform>,
) : (IntSize, IntSize) -> Unit {
    override fun invoke(imageSize: IntSize, frameSize: IntSize) {
            // Both sizes are stored first, so later transform updates read the same sizes used for
            // this coercion.
            cropImageFrameSize.value = imageSize
            cropFrameSize.value = frameSize
            // Re-clamp the current transform to the new frame sizes.
            transform.value = transform.value.coerceForLifeScreenCrop(
                imageFrameSize = imageSize,
                cropFrameSize = frameSize,
            )
    }
}
