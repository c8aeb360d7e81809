/*
 * Supplies a fresh transform state holding a default AvatarCropTransform on each invocation.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AvatarCropTransformFactory : () -> MutableState<AvatarCropTransform> {
    override fun invoke(): MutableState<AvatarCropTransform> = mutableStateOf<AvatarCropTransform>(AvatarCropTransform())
}
