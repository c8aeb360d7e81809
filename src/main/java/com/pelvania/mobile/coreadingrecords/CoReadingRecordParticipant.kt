/*
 * Describes one record participant; the avatar URL may be null and gender defaults to UNKNOWN.
 */
package com.pelvania.mobile.coreadingrecords

data class CoReadingRecordParticipant(
    val accountId: String,
    val displayName: String,
    val avatarUrl: String?,
    val gender: CoReadingRecordGender = CoReadingRecordGender.UNKNOWN,
)
