package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/** Compose password reset code cooldown state holder. */
object ResetCooldownSecState : () -> MutableIntState by ({ mutableIntStateOf(0) })
