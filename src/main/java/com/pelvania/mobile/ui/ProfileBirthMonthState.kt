package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Compose draft birth month state holder. */
object ProfileBirthMonthState : () -> MutableState<String> by ({ mutableStateOf("") })
