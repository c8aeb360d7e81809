package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Compose password reset confirm-password state holder. */
object ResetConfirmPasswordState : () -> MutableState<String> by ({ mutableStateOf("") })
