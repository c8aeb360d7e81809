package com.pelvania.mobile.petdiary

internal class LoadFailureUpdate(
    private val requestId: Long,
    private val viewModel: PetDiaryViewModel,
    private val message: String,
) : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState =
        if (requestId != viewModel.loadRequestId.get()) {
            current
        } else {
            current.copy(
                isLoading = false,
                errorMessage = message,
                statusMessage = message,
            )
        }

}
