package com.pelvania.mobile.petdiary

/**
 * Marks diary.id as deleting and stops treating sourceMonth as loading; earlier action errors and
 * notices are cleared.
 */
internal class DeleteSelectedDiaryLoadingReducer(
    private val diary: PetDiaryUi,
    private val sourceMonth: String,
) : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState =
        current.copy(
            calendarLoadingMonths = current.calendarLoadingMonths - sourceMonth,
            deletingDiaryId = diary.id,
            monthNavigation = false,
            actionErrorMessage = null,
            pendingNoticeMessage = null,
        )
}
