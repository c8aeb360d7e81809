/*
 * Identifies one queued diary read by account, session generation and diary, and checks whether it
 * still matches a given session.
 */
package com.pelvania.mobile.petdiary

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal data class PetDiaryReadReceipt(
    val accountId: String,
    val sessionGeneration: String,
    val diaryId: String,
    val queuedAtEpochMs: Long = 0,
) {
    /**
     * The fields are joined with a NUL character, so neighbouring fields cannot run together into
     * the same key.
     */
    val key: String
        get() =
            listOf(accountId, sessionGeneration, diaryId)
                .joinToString(separator = "\u0000")

    fun belongsTo(session: NativeAuthSessionSnapshot): Boolean =
        accountId == session.accountId.trim() &&
            sessionGeneration == session.petDiaryReadSessionGeneration()
}
