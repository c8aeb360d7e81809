/*
 * Bundles diary and pet ids, an author snapshot, date strings, a title, a section list and an
 * unread flag.
 */
package com.pelvania.mobile.auth

data class NativePetDiaryDetail(
    val diaryId: String,
    val petId: String,
    val petKind: String,
    val author: NativePetDiaryAuthorSnapshot,
    val diaryProductDate: String,
    val weekday: String,
    val title: String,
    val sections: List<NativePetDiarySection>,
    val hasUnread: Boolean,
)
