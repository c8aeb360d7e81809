/*
 * Accepts a proposed transform and stores it only after coerceForLifeScreenCrop, using the frame
 * sizes last written to shared state, so this path never writes the raw proposal.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.profile.AvatarCropTransform

private class LifeScreenCropTransformUpdate(
    private val cropImageFrameSize: MutableState<IntSize>,
    private val cropFrameSize: MutableState<IntSize>,
    private val transform: MutableState<AvatarCropTransform>,
) : (AvatarCropTransform) -> Unit {
    override fun invoke(nextTransform: AvatarCropTransform) {
            transform.value = nextTransform.coerceForLifeScreenCrop(
                imageFrameSize = cropImageFrameSize.value,
                cropFrameSize = cropFrameSize.value,
            )
    }
}
