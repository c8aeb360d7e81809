package com.pelvania.mobile.petdiary

internal class PetDiarySelectDateApply(
    private val month: String,
    private val normalizedDate: String,
) : (PetDiaryUiState) -> PetDiaryUiState {
    /**
     * Switching dates clears everything tied to the old day and starts a timeline load, so earlier
     * diaries and messages never show for the new date.
     */
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState =
        current.copy(
            selectedMonth = month,
            selectedDate = normalizedDate,
            selectedDayDiaries = emptyList(),
            selectedDiary = null,
            isTimelineFailed = false,
            isLoadingTimeline = true,
            selectedDiaryId = null,
            isLoadingSelectedDiary = false,
            isFeedbackSaving = false,
            errorMessage = null,
            feedbackMessage = null,
        )
}
