/*
 * Each invocation builds a new Compose MutableState starting at false, so every returned flag
 * begins off and stays separate from others.
 */
package com.pelvania.mobile.countdown

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CreateCountdownYearlyReminderState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
