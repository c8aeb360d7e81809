package com.pelvania.mobile.petdiary

import kotlin.jvm.internal.Ref

/**
 * Reducer that applies a loaded diary only while the detail request, diary id and read scope are
 * still current. A stale response leaves state unchanged.
 */
@Suppress("LongParameterList")
internal class PetDiaryOpenDiaryUpdate(
    private val model: PetDiaryViewModel,
    private val requestId: Long,
    private val normalizedDiaryId: String,
    private val readScopeAtRequest: String,
    private val appliedDiary: Ref.BooleanRef,
    private val diary: PetDiaryUi,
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
            // Set only when applied, so the caller can tell whether this response reached the
            // state.
            appliedDiary.element = true
            state.copy(
                selectedDiary = diary,
                isLoadingSelectedDiary = false,
                errorMessage = null,
            )
        } else {
            state
        }
}
