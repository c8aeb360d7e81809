package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Compose password reset challenge id state holder. */
object ResetChallengeIdState : () -> MutableState<String> by ({ mutableStateOf("") })
