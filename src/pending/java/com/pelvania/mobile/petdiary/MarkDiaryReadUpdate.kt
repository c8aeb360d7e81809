package com.pelvania.mobile.petdiary

internal class MarkDiaryReadUpdate(
    private val readMonth: String?,
    private val diaryId: String,
    private val readDate: String?,
) : (PetDiaryUiState) -> PetDiaryUiState {
    /**
     * Marks one diary read in the list, the selection and every cached calendar; an unknown id
     * changes no diary.
     */
    override fun invoke(current: PetDiaryUiState): PetDiaryUiState {
        val nextSelectedDiary = current.selectedDiary?.takeIf { it.id == diaryId }?.copy(isUnread = false) ?: current.selectedDiary
        val baseDiaries = current.diaries.map { diary ->
            if (diary.id == diaryId) diary.copy(isUnread = false) else diary
        }
        // Without a readDate the calendar keeps its days unchanged.
        val nextCalendar = current.calendar?.let { calendar ->
            readDate?.let { date ->
                calendar.copy(days = calendar.days.map { day -> day.afterPetDiaryRead(date, baseDiaries) })
            } ?: calendar
        }
        val nextCalendarByMonth = current.calendarByMonth.mapValues { (_, calendar) ->
            readDate?.let { date ->
                calendar.copy(days = calendar.days.map { day -> day.afterPetDiaryRead(date, baseDiaries) })
            } ?: calendar
        }
        // The current calendar is also written into the month cache after the per-month pass.
        val mergedCalendarByMonth = nextCalendar?.let { calendar ->
            cachePetDiaryCalendar(nextCalendarByMonth, calendar)
        } ?: nextCalendarByMonth
        return current.copy(
            calendar = nextCalendar,
            calendarByMonth = mergedCalendarByMonth,
            calendarLoadingMonths = current.calendarLoadingMonths.let { loadingMonths ->
                readMonth?.let { month -> loadingMonths - month } ?: loadingMonths
            },
            diaries = baseDiaries,
            selectedDiary = nextSelectedDiary,
        )
    }
}
