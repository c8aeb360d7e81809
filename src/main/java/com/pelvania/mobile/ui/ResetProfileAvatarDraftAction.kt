/*
 * Discards an avatar crop draft by closing the cropper and resetting the draft fields. The draft
 * URI becomes null, the transform becomes a default AvatarCropTransform, and the frame size
 * becomes IntSize.Zero. The confirmed avatar state is left untouched.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.profile.AvatarCropTransform

internal class ResetProfileAvatarDraftAction(
    private val profileAvatarCropOpenDelegate: MutableState<Boolean>,
    private val profileAvatarDraftUriDelegate: MutableState<String?>,
    private val profileAvatarDraftTransformDelegate: MutableState<AvatarCropTransform>,
    private val profileAvatarDraftCropFrameSizeDelegate: MutableState<IntSize>,
) : () -> Unit {
    override fun invoke() {
        profileAvatarCropOpenDelegate.value = false
        profileAvatarDraftUriDelegate.value = null
        profileAvatarDraftTransformDelegate.value = AvatarCropTransform()
        profileAvatarDraftCropFrameSizeDelegate.value = IntSize.Zero
    }
}
