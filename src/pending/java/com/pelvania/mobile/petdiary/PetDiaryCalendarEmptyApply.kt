package com.pelvania.mobile.petdiary

/**
 * Stores an empty calendar for a month unless that month is already cached.
 */
internal class PetDiaryCalendarEmptyApply(
    private val normalizedMonth: String,
    private val emptyCalendar: PetDiaryCalendarUi,
) : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(state: PetDiaryUiState): PetDiaryUiState =
        if (normalizedMonth in state.calendarByMonth) {
            state
        } else {
            state.copy(
                calendar = if (state.selectedMonth == normalizedMonth) {
                    emptyCalendar
                } else {
                    state.calendar
                },
                calendarByMonth = cachePetDiaryCalendar(
                    calendarByMonth = state.calendarByMonth,
                    month = emptyCalendar,
                ),
                calendarLoadingMonths = state.calendarLoadingMonths - normalizedMonth,
                calendarFailedMonths = state.calendarFailedMonths - normalizedMonth,
            )
        }
}
