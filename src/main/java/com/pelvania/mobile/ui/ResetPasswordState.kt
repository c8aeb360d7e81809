package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Compose password reset new-password state holder. */
object ResetPasswordState : () -> MutableState<String> by ({ mutableStateOf("") })
