package com.pelvania.mobile.petdiary

/**
 * Applies a loaded month only if both generations still match the model's current calendar
 * request.
 */
internal class PetDiaryCalendarLoadedApply(
    private val model: PetDiaryViewModel,
    private val normalizedMonth: String,
    private val generation: Long,
    private val monthGeneration: Long,
    private val loadedCalendar: PetDiaryCalendarUi,
) : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(state: PetDiaryUiState): PetDiaryUiState =
        if (model.isCurrentCalendarRequest(normalizedMonth, generation, monthGeneration)) {
            state.copy(
                calendar = if (state.selectedMonth == normalizedMonth) loadedCalendar else state.calendar,
                calendarByMonth = cachePetDiaryCalendar(
                    calendarByMonth = state.calendarByMonth,
                    month = loadedCalendar,
                ),
                calendarLoadingMonths = state.calendarLoadingMonths - normalizedMonth,
                calendarFailedMonths = state.calendarFailedMonths - normalizedMonth,
            )
        } else {
            state
        }
}
