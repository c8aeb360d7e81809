package com.pelvania.mobile.petdiary

internal class InitialLoadStateUpdate(
    private val normalizedInitialDiaryDate: String?,
) : (PetDiaryUiState) -> PetDiaryUiState {
    /**
     * Clears the selected diary, messages and detail view, and marks loading, before a new load
     * starts.
     */
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState =
        current.copy(
            calendarLoadingMonths = emptySet(),
            calendarLoadingDates = emptySet(),
            selectedMonth = normalizedInitialDiaryDate?.take(7) ?: current.selectedMonth,
            selectedDate = normalizedInitialDiaryDate ?: current.selectedDate,
            selectedDiary = null,
            isLoading = true,
            isRefreshing = false,
            errorMessage = null,
            isDetailOpen = false,
            detailErrorMessage = null,
            isReadPending = false,
            statusMessage = null,
            actionMessage = null,
        )
}
