/*
 * Closes the date picker on cancel without touching the chosen date, and ignores the tap while the
 * surface is inactive.
 */
package com.pelvania.mobile.countdown

import androidx.compose.runtime.State

/**
 * DatePicker cancel button callback.
 */
internal class DatePickerDismiss(
    private val latestSurfaceActive: State<Boolean>,
    private val showDatePicker: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
override fun invoke() {
    if (latestSurfaceActive.value) {
        showDatePicker.value = false
    }
}
}
