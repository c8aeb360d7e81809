package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Compose draft birth day state holder. */
object ProfileBirthDayState : () -> MutableState<String> by ({ mutableStateOf("") })
