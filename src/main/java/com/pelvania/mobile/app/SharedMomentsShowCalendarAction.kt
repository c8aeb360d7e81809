/*
 * Shows the calendar unconditionally by setting the shared flag to true.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

private class SharedMomentsShowCalendarAction(
    private val calendarVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Nothing here sets it back to false.
        calendarVisible.value = true
    }
}
