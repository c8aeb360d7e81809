/*
 * Stores a newly picked birth month, then clamps the chosen day to that month's length so the date
 * stays valid, e.g. day 31 becomes 30 when the limit is 30.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

internal class BirthMonthChangeHandler(
    private val profileBirthMonth: MutableState<String>,
    private val profileBirthDay: MutableState<String>,
    private val profileBirthYear: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        profileBirthMonth.value = it
        val selectedDay = profileBirthDay.value.toIntOrNull()
        val maxDay = authBirthDateDaysInMonth(profileBirthYear.value, it)
        // A blank or non-numeric day gives null and is left unchanged.
        if (selectedDay != null && selectedDay > maxDay) {
            profileBirthDay.value = maxDay.toString()
        }
    }
}
