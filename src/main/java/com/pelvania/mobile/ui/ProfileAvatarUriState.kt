package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Compose avatar URI state holder. */
object ProfileAvatarUriState : () -> MutableState<String?> by ({ mutableStateOf<String?>(null) })
