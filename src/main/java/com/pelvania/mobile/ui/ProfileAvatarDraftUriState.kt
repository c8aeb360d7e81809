package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Compose draft avatar URI state holder. */
object ProfileAvatarDraftUriState : () -> MutableState<String?> by ({ mutableStateOf<String?>(null) })
