/*
 * Immutable screen state for the pet diary view: a month-keyed calendar cache with loading and
 * failed month sets, the selected month and date, diaries and an opened diary, busy flags, and
 * one-off messages.
 */
package com.pelvania.mobile.petdiary

/**
 * Default month and date are computed anew on each construction, and initialLoading starts true.
 */
data class PetDiaryUiState(
    val calendar: PetDiaryCalendarUi? = null,
    val calendarByMonth: Map<String, PetDiaryCalendarUi> = emptyMap(),
    val calendarLoadingMonths: Set<String> = emptySet(),
    val calendarFailedMonths: Set<String> = emptySet(),
    val selectedMonth: String = currentPetDiaryMonth(),
    val selectedDate: String = currentPetDiaryDate(),
    val diaries: List<PetDiaryUi> = emptyList(),
    val selectedDiary: PetDiaryUi? = null,
    val initialLoading: Boolean = true,
    val loadingDay: Boolean = false,
    val loadError: Boolean = false,
    val dayErrorMessage: String? = null,
    val detailLoading: Boolean = false,
    val deletingDiaryId: String? = null,
    val feedbackSubmitting: Boolean = false,
    val message: String? = null,
    val noticeMessage: String? = null,
)
