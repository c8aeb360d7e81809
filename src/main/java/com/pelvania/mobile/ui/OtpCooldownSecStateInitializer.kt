/*
 * Creates a new Compose int state starting at zero on each invocation.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object OtpCooldownSecStateInitializer : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
