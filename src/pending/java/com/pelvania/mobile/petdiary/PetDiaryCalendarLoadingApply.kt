package com.pelvania.mobile.petdiary

/**
 * Marks a month as loading and clears its failed mark and any error.
 */
internal class PetDiaryCalendarLoadingApply(
    private val normalizedMonth: String,
) : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState =
        current.copy(
            calendarLoadingMonths = current.calendarLoadingMonths + normalizedMonth,
            calendarFailedMonths = current.calendarFailedMonths - normalizedMonth,
            errorMessage = null,
        )
}
