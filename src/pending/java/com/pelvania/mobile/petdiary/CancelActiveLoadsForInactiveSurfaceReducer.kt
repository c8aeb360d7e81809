package com.pelvania.mobile.petdiary

/**
 * Same reset as CancelActiveLoadsReducer except selectedDiary is kept, so an open detail stays
 * open.
 */
internal object CancelActiveLoadsForInactiveSurfaceReducer : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState =
        current.copy(
            calendarLoadingMonths = emptySet(),
            calendarFailedMonths = emptySet(),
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
