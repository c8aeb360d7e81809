package com.pelvania.mobile.petdiary

import com.pelvania.mobile.releaseUiFailureMessage

/**
 * Reducer for a failed diary load. A response from a superseded request, diary or read scope is
 * dropped.
 */
@Suppress("LongParameterList")
internal class PetDiaryOpenDiaryFailure(
    private val model: PetDiaryViewModel,
    private val requestId: Long,
    private val normalizedDiaryId: String,
    private val readScopeAtRequest: String,
    private val error: Throwable,
) : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(state: PetDiaryUiState): PetDiaryUiState =
        if (
            model.isCurrentDetailRequest(
                state = state,
                requestId = requestId,
                diaryId = normalizedDiaryId,
                readScopeAtRequest = readScopeAtRequest,
            )
        ) {
            // selectedDiary is kept as it was. Only the loading flag and the message change.
            state.copy(
                isLoadingSelectedDiary = false,
                errorMessage = releaseUiFailureMessage(
                    t = error,
                    fallback = "这篇日记暂时打不开，请稍后再试。",
                ),
            )
        } else {
            state
        }
}
