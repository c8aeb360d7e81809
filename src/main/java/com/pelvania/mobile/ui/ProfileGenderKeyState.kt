package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Compose draft profile gender key state holder. */
object ProfileGenderKeyState : () -> MutableState<String> by ({ mutableStateOf("") })
