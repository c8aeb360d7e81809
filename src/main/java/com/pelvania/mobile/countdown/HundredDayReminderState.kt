package com.pelvania.mobile.countdown

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Initial state of the hundred day reminder toggle; defaults to false.
 */
internal object HundredDayReminderState : Function0<MutableState<Boolean>> {
override fun invoke(): MutableState<Boolean> {
    // Each call creates a separate state holder, so nothing is shared between callers.
    return mutableStateOf(false)
}
}
