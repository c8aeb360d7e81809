/*
 * Holds one month's diary day states, with the month, timezone and week start all kept as unparsed
 * strings.
 */
package com.pelvania.mobile.auth

data class NativePetDiaryCalendar(
    val month: String,
    val timezone: String,
    val weekStartsOn: String,
    val days: List<NativePetDiaryDayState>
)
