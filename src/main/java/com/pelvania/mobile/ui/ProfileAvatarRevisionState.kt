package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/** Compose avatar revision state holder. */
object ProfileAvatarRevisionState : () -> MutableIntState by ({ mutableIntStateOf(0) })
