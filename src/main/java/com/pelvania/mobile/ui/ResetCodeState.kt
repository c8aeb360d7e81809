package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Compose password reset code state holder. */
object ResetCodeState : () -> MutableState<String> by ({ mutableStateOf("") })
