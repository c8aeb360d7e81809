package com.pelvania.mobile.petdiary

internal object OpenDiaryUpdate : (PetDiaryUiState) -> PetDiaryUiState {
    /**
     * Opens the detail view and clears both status and action messages.
     */
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState =
        current.copy(isDetailOpen = true, statusMessage = null, actionMessage = null)
}
