package com.pelvania.mobile.petdiary

/**
 * Clears only the pending notice; every other field is kept.
 */
internal object ConsumeNoticeReducer : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState =
        current.copy(pendingNoticeMessage = null)
}
