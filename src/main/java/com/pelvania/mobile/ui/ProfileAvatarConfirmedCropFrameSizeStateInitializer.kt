/*
 * Creates a new Compose IntSize state set to IntSize.Zero, a zero width and height, on each
 * invocation.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.IntSize

internal object ProfileAvatarConfirmedCropFrameSizeStateInitializer : () -> MutableState<IntSize> {
    override fun invoke(): MutableState<IntSize> = mutableStateOf(IntSize.Zero)
}
