package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.pelvania.mobile.profile.AvatarCropTransform

/** Compose avatar transform state holder. */
object ProfileAvatarTransformState :
    () -> MutableState<AvatarCropTransform> by ({ mutableStateOf(AvatarCropTransform()) })
