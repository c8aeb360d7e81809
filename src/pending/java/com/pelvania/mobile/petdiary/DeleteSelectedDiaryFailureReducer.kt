package com.pelvania.mobile.petdiary

import com.pelvania.mobile.releaseUiFailureMessage

/**
 * Leaves lists untouched; deletingDiaryId is cleared only if it still points at this diary.
 */
internal class DeleteSelectedDiaryFailureReducer(
    private val error: Throwable,
    private val diary: PetDiaryUi,
) : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState =
        current.copy(
            deletingDiaryId = if (current.deletingDiaryId == diary.id) null else current.deletingDiaryId,
            monthNavigation = false,
            actionErrorMessage = error.releaseUiFailureMessage("\u5220\u9664\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"),
        )
}
