/*
 * Click handler that passes its fixed date to the selection callback when invoked.
 */
package com.pelvania.mobile.petdiary

internal class PetDiaryWeekDaySelectClick(
    private val onSelectDate: (String) -> Unit,
    private val date: String,
) : () -> Unit {
    override fun invoke() {
        onSelectDate(date)
    }
}
