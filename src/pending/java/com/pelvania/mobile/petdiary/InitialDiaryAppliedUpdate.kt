package com.pelvania.mobile.petdiary

import kotlin.jvm.internal.Ref

internal class InitialDiaryAppliedUpdate(
    private val viewModel: PetDiaryViewModel,
    private val requestId: Long,
    private val initialDiaryDetailRequestId: Long,
    private val readScopeAtRequest: String,
    private val appliedInitialDiary: Ref.BooleanRef,
    private val initialDiary: PetDiaryUi,
) : (PetDiaryUiState) -> PetDiaryUiState {
    /**
     * Sets the flag whenever the request is still current, even if another diary stays selected;
     * loadJob reads it afterwards.
     */
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState =
        if (viewModel.isCurrentInitialDiaryRequest(requestId, initialDiaryDetailRequestId, readScopeAtRequest)) {
            appliedInitialDiary.element = true
            // A different diary the user already selected is never replaced.
            if (current.selectedDiary == null || current.selectedDiary.id == initialDiary.id) {
                current.copy(selectedDiary = initialDiary)
            } else {
                current
            }
        } else {
            current
        }

}
