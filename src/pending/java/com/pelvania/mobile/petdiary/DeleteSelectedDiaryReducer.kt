package com.pelvania.mobile.petdiary

internal class DeleteSelectedDiaryReducer(
    private val sourceDate: String,
    private val refreshedDay: List<PetDiaryUi>?,
    private val sourceRemaining: List<PetDiaryUi>,
    private val refreshedCalendar: PetDiaryCalendarUi?,
    private val sourceMonth: String,
    private val diary: PetDiaryUi,
) : (PetDiaryUiState) -> PetDiaryUiState {
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState {
        // The visible list changes only if sourceDate is still selected; a refreshed day wins over
        // filtering locally.
        val remainingForCurrentDate = if (current.selectedDate == sourceDate) {
            refreshedDay ?: current.diaries.filterNot { it.id == diary.id }
        } else {
            current.diaries
        }
        val localRemainingForSourceDate = current.diaries
            .filter { it.diaryProductDate == sourceDate && it.id != diary.id }
        // Fallback order: refreshed day, then the local list without the diary (even if empty
        // while sourceDate is selected), then sourceRemaining for that date.
        val remainingForSourceDate = refreshedDay
            ?: localRemainingForSourceDate.takeIf { it.isNotEmpty() || current.selectedDate == sourceDate }
            ?: sourceRemaining.filter { it.diaryProductDate == sourceDate }
        // A refetched calendar is cached first, so the deletion patch below also applies to it.
        val updatedSourceCalendar = refreshedCalendar?.let {
            current.calendarByMonth.cachePetDiaryCalendar(it)
        } ?: current.calendarByMonth
        val calendarCache = updatedSourceCalendar.mapValues { (_, calendar) ->
            if (calendar.month == sourceMonth) {
                calendar.afterPetDiaryDeletion(sourceDate, remainingForSourceDate)
            } else {
                calendar
            }
        }
        // Falls back to the current calendar only if it already shows sourceMonth.
        val visibleSourceCalendar = calendarCache[sourceMonth]
            ?: current.calendar.takeIf { it?.month == sourceMonth }
        // Flags are reset only when tied to the deleted diary or sourceDate, so unrelated loads
        // keep running.
        return current.copy(
            diaries = remainingForCurrentDate,
            calendarByMonth = calendarCache,
            calendar = if (current.selectedMonth == sourceMonth) visibleSourceCalendar else current.calendar,
            calendarLoadingMonths = current.calendarLoadingMonths - sourceMonth,
            calendarFailedMonths = current.calendarFailedMonths - sourceMonth,
            selectedDiary = current.selectedDiary?.takeUnless { it.id == diary.id },
            loading = if (current.selectedDiary?.id == diary.id) false else current.loading,
            dayLoading = if (current.selectedDate == sourceDate) false else current.dayLoading,
            detailLoading = if (current.selectedDiary?.id == diary.id) false else current.detailLoading,
            dayErrorMessage = if (current.selectedDate == sourceDate) null else current.dayErrorMessage,
            deletingDiaryId = if (current.deletingDiaryId == diary.id) null else current.deletingDiaryId,
            monthNavigation = false,
            pendingNoticeMessage = "\u65e5\u8bb0\u5df2\u5220\u9664\u3002",
        )
    }
}
