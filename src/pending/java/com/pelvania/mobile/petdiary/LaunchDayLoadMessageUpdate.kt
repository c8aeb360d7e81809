package com.pelvania.mobile.petdiary

internal class LaunchDayLoadMessageUpdate(
    private val viewModel: PetDiaryViewModel,
    private val requestId: Long,
    private val date: String,
    private val month: String,
    private val message: String,
) : (PetDiaryUiState) -> PetDiaryUiState {
    /**
     * Applies only while the request still matches the current day; a stale request leaves state
     * untouched.
     */
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState =
        if (viewModel.isCurrentDayRequest(current, requestId, date, month)) {
            current.copy(isRefreshing = false, errorMessage = message, statusMessage = message)
        } else {
            current
        }

}
