package com.pelvania.mobile.petdiary

import com.pelvania.mobile.releaseUiFailureMessage

/**
 * Records a failed month load. It is ignored when the generations no longer match the current
 * request.
 */
internal class PetDiaryCalendarFailedApply(
    private val model: PetDiaryViewModel,
    private val normalizedMonth: String,
    private val generation: Long,
    private val monthGeneration: Long,
    private val error: Throwable,
) : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(state: PetDiaryUiState): PetDiaryUiState =
        if (model.isCurrentCalendarRequest(normalizedMonth, generation, monthGeneration)) {
            state.copy(
                calendarLoadingMonths = state.calendarLoadingMonths - normalizedMonth,
                calendarFailedMonths = model.rememberFailedCalendarMonth(
                    months = state.calendarFailedMonths,
                    month = normalizedMonth,
                ),
                errorMessage = releaseUiFailureMessage(
                    t = error,
                    fallback = "这月的日记暂时打不开，请稍后再试。",
                ),
            )
        } else {
            state
        }
}
