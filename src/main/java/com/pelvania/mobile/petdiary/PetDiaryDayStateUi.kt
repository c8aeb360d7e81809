/*
 * Summarises the diaries for one calendar date: whether any are visible, whether any are unread,
 * and how many are visible.
 */
package com.pelvania.mobile.petdiary

data class PetDiaryDayStateUi(
    val diaryProductDate: String,
    val hasVisibleDiary: Boolean,
    val hasUnread: Boolean,
    val visibleDiaryCount: Int,
)
