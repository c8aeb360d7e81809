package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Compose uploaded native auth avatar endpoint id state holder. */
object UploadedProfileAvatarEndpointIdState : () -> MutableState<String> by ({ mutableStateOf("") })
