package com.pelvania.mobile.petdiary

/**
 * Function-value wrapper that hands the state to the model's applyRestoredReadState.
 */
internal class PetDiaryRestoreReadStateRef(
    private val receiver: PetDiaryViewModel,
) : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(state: PetDiaryUiState): PetDiaryUiState =
        receiver.applyRestoredReadState(state)
}
