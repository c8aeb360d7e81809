/*
 * Carries a diary id and a boolean deletedForMe flag as one immutable value.
 */
package com.pelvania.mobile.auth

data class NativePetDiaryDeleteForMeResponse(
    val diaryId: String,
    val deletedForMe: Boolean,
)
