package com.pelvania.mobile.petdiary

/**
 * Moves to normalizedMonth with dateInMonth selected and sets dayLoading while clearing the list
 * and detail; calendar caches are kept.
 */
internal class ChangeMonthReducer(
    private val normalizedMonth: String,
    private val dateInMonth: String,
) : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState =
        current.copy(
            selectedMonth = normalizedMonth,
            selectedDate = dateInMonth,
            diaries = emptyList(),
            selectedDiary = null,
            loading = false,
            dayLoading = true,
            dayErrorMessage = null,
            detailLoading = false,
            monthNavigation = false,
            actionErrorMessage = null,
        )
}
