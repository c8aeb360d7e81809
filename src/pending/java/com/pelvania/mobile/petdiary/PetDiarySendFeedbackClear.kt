package com.pelvania.mobile.petdiary

/**
 * Marks feedback as saving and clears earlier error and feedback messages.
 */
internal object PetDiarySendFeedbackClear : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState =
        current.copy(
            isFeedbackSaving = true,
            errorMessage = null,
            feedbackMessage = null,
        )
}
