/*
 * Passes today's date, taken from currentPetDiaryDate, to onSelectDate when invoked.
 */
package com.pelvania.mobile.petdiary

internal class PetDiaryCalendarSelectTodayAction(
    private val onSelectDate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = onSelectDate(currentPetDiaryDate())
}
