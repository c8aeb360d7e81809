package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.IntSize

/** Compose draft crop frame size state holder. */
object ProfileAvatarDraftCropFrameSizeState :
    () -> MutableState<IntSize> by ({ mutableStateOf(IntSize.Zero) })
