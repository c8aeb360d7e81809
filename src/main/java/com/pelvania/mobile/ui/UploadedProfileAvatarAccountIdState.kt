package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Compose uploaded native auth avatar account id state holder. */
object UploadedProfileAvatarAccountIdState : () -> MutableState<String> by ({ mutableStateOf("") })
