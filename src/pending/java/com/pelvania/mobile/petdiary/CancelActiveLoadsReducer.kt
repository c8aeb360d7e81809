package com.pelvania.mobile.petdiary

/**
 * Clears every loading flag, error and notice, and closes the open diary; month, date, list and
 * cached calendars are kept.
 */
internal object CancelActiveLoadsReducer : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState =
        current.copy(
            calendarLoadingMonths = emptySet(),
            calendarFailedMonths = emptySet(),
            selectedDiary = null,
            loading = false,
            dayLoading = false,
            dayErrorMessage = null,
            detailLoading = false,
            deletingDiaryId = null,
            monthNavigation = false,
            actionErrorMessage = null,
            pendingNoticeMessage = null,
        )
}
