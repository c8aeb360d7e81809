/*
 * Handles the date picker's confirm button: it copies the picked date into the ISO date state and
 * closes the picker, but only while the surface is active.
 */
package com.pelvania.mobile.countdown

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.State

/**
 * DatePicker confirm button callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class DatePickerConfirm(
    private val latestSurfaceActive: State<Boolean>,
    private val datePickerState: DatePickerState,
    private val targetDateIso: androidx.compose.runtime.MutableState<String>,
    private val showDatePicker: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
override fun invoke() {    if (latestSurfaceActive.value) {
        // When no date is selected, selectedDateMillis is null, so the previous ISO string is
        // kept. LocalDate.toString gives the yyyy-MM-dd form.
        datePickerState.selectedDateMillis?.let { millis ->
            targetDateIso.value = millis.toLocalDate().toString()
        }
        // The picker closes even if nothing was picked.
        showDatePicker.value = false
    }
        }
}
