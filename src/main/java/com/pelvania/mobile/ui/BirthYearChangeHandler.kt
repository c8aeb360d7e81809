/*
 * Stores a newly picked birth year and recomputes the day limit from that year and the current
 * month, pulling an over-limit day down to the limit.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

internal class BirthYearChangeHandler(
    private val profileBirthYear: MutableState<String>,
    private val profileBirthDay: MutableState<String>,
    private val profileBirthMonth: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        profileBirthYear.value = it
        val selectedDay = profileBirthDay.value.toIntOrNull()
        // The year argument is used directly rather than reading it back from state.
        val maxDay = authBirthDateDaysInMonth(it, profileBirthMonth.value)
        if (selectedDay != null && selectedDay > maxDay) {
            profileBirthDay.value = maxDay.toString()
        }
    }
}
