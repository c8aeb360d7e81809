package com.pelvania.mobile.petdiary

/**
 * Closes only the detail; the day list, day loading and action error are kept.
 */
internal object CloseDiaryReducer : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState =
        current.copy(
            selectedDiary = null,
            detailLoading = false,
            monthNavigation = false,
            pendingNoticeMessage = null,
        )
}
