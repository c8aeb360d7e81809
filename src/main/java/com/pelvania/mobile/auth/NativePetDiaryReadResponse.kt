/*
 * Carries a diary id with a boolean read flag as one value.
 */
package com.pelvania.mobile.auth

data class NativePetDiaryReadResponse(
    val diaryId: String,
    val read: Boolean,
)
