package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Compose uploaded native auth avatar media key state holder. */
object UploadedProfileAvatarMediaKeyState : () -> MutableState<String?> by ({ mutableStateOf<String?>(null) })
