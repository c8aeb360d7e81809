/*
 * Creates a new Compose boolean state, false at first, on every call.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ProfileAvatarCropOpenStateInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
