package com.pelvania.mobile.petdiary

// Shown when inaccurate feedback is sent without any option selected.
internal val requireInaccurateFeedbackSelection: (PetDiaryUiState) -> PetDiaryUiState = { current ->
    current.copy(errorMessage = "请选择至少一项。")
}
