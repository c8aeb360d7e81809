package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.pelvania.mobile.profile.AvatarCropTransform

/** Compose draft avatar transform state holder. */
object ProfileAvatarDraftTransformState :
    () -> MutableState<AvatarCropTransform> by ({ mutableStateOf(AvatarCropTransform()) })
