package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/** Compose uploaded native auth avatar revision state holder. */
object UploadedProfileAvatarRevisionState : () -> MutableIntState by ({ mutableIntStateOf(-1) })
