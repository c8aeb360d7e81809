/*
 * Groups the diary cards listed under one diaryProductDate string, and the list of cards may be
 * empty.
 */
package com.pelvania.mobile.auth

data class NativePetDiaryDay(
    val diaryProductDate: String,
    val items: List<NativePetDiaryCard>
)
