package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Compose draft birth year state holder. */
object ProfileBirthYearState : () -> MutableState<String> by ({ mutableStateOf("") })
