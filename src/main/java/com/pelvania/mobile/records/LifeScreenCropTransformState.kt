/*
 * Supplies a fresh Compose state holding a default AvatarCropTransform, the starting transform
 * before any size or gesture update.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.pelvania.mobile.profile.AvatarCropTransform

private object LifeScreenCropTransformState : () -> MutableState<AvatarCropTransform> {
    override fun invoke(): MutableState<AvatarCropTransform> = mutableStateOf(AvatarCropTransform())
}
