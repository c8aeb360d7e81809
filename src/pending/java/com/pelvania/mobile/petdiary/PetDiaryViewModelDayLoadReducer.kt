package com.pelvania.mobile.petdiary

/**
 * Applies the result only while isCurrentDayRequest holds for requestId, date and month; otherwise
 * state is returned unchanged.
 */
internal class PetDiaryViewModelDayLoadReducer(
    private val viewModel: PetDiaryViewModel,
    private val requestId: Long,
    private val date: String,
    private val month: String,
    private val calendar: PetDiaryCalendarUi,
    private val diaries: List<PetDiaryUi>,
) : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(state: PetDiaryUiState): PetDiaryUiState =
        if (
            viewModel.run { state.isCurrentDayRequest(requestId, date, month) }
        ) {
            // The merged calendar goes to both the visible calendar and the cache so they agree.
            val mergedCalendar = viewModel.run { calendar.mergeDiaryUnreadState(date, diaries) }
            state.copy(
                calendar = mergedCalendar,
                calendarByMonth = state.calendarByMonth.cachePetDiaryCalendar(mergedCalendar),
                diaries = diaries,
                dayLoading = false,
                dayErrorMessage = null,
                actionErrorMessage = null,
            )
        } else {
            state
        }
}
