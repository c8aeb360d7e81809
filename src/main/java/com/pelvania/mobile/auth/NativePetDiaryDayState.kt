/*
 * Summarizes one calendar date's diary status with a visibility flag, an unread flag and a visible
 * count, each stored as its own field.
 */
package com.pelvania.mobile.auth

data class NativePetDiaryDayState(
    val diaryProductDate: String,
    val hasVisibleDiary: Boolean,
    val hasUnread: Boolean,
    val visibleDiaryCount: Int
)
