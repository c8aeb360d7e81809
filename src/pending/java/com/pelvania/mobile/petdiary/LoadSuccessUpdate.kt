package com.pelvania.mobile.petdiary

internal class LoadSuccessUpdate(
    private val requestId: Long,
    private val viewModel: PetDiaryViewModel,
    private val readScopeAtRequest: String,
    private val diaries: List<PetDiaryUi>,
    private val calendar: PetDiaryCalendarUi,
    private val date: String,
    private val month: String,
) : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState =
        if (requestId != viewModel.loadRequestId.get() || !viewModel.isCurrentReadReceiptScope(readScopeAtRequest)) {
            current
        } else {
            val nextSelectedDiary = current.selectedDiary
            // The selected diary is merged into the loaded list before unread state is computed,
            // so list and selection agree.
            val nextDiaries = nextSelectedDiary?.let { diary -> replacePetDiary(diaries, diary) } ?: diaries
            val mergedCalendar = viewModel.mergeDiaryUnreadState(calendar, date, nextDiaries)
            current.copy(
                calendar = mergedCalendar,
                calendarByMonth = cachePetDiaryCalendar(current.calendarByMonth, mergedCalendar),
                selectedMonth = month,
                selectedDate = date,
                diaries = nextDiaries,
                selectedDiary = nextSelectedDiary,
                isLoading = false,
                errorMessage = null,
            )
        }

}
