/*
 * Holds one month's diary day states, looked up by date string.
 */
package com.pelvania.mobile.petdiary

data class PetDiaryCalendarUi(
    val month: String,
    val timezone: String,
    val weekStartsOn: String,
    val days: List<PetDiaryDayStateUi>,
) {
    /**
     * Built once at construction; if two days share a date, the later one wins.
     */
    private val byDate = days.associateBy { it.diaryProductDate }

    fun stateFor(date: String): PetDiaryDayStateUi? = byDate[date]
}
