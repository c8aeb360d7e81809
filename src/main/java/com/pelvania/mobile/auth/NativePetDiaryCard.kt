/*
 * Summarizes one diary entry with its ids, an embedded author snapshot, its date and title as
 * strings, and an unread flag.
 */
package com.pelvania.mobile.auth

data class NativePetDiaryCard(
    val diaryId: String,
    val petId: String,
    val petKind: String,
    val author: NativePetDiaryAuthorSnapshot,
    val diaryProductDate: String,
    val title: String,
    val hasUnread: Boolean
)
