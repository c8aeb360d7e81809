/*
 * Declares the suspend operations the pet diary feature uses to read and change diaries, each
 * scoped by a session snapshot. Reads take a month, a date or a diary id. The three writes also
 * take an idempotency key from the caller.
 */
package com.pelvania.mobile.petdiary

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativePetDiaryCalendar
import com.pelvania.mobile.auth.NativePetDiaryDay
import com.pelvania.mobile.auth.NativePetDiaryDeleteForMeResponse
import com.pelvania.mobile.auth.NativePetDiaryDetail
import com.pelvania.mobile.auth.NativePetDiaryFeedback
import com.pelvania.mobile.auth.NativePetDiaryReadResponse

interface PetDiaryDataSource {
    suspend fun getCalendar(session: NativeAuthSessionSnapshot, month: String): NativePetDiaryCalendar

    suspend fun getDay(session: NativeAuthSessionSnapshot, diaryProductDate: String): NativePetDiaryDay

    suspend fun getDetail(session: NativeAuthSessionSnapshot, diaryId: String): NativePetDiaryDetail

    /**
     * The key is passed in rather than created here, so a retried call can send the same key
     * again.
     */
    suspend fun markRead(session: NativeAuthSessionSnapshot, diaryId: String, idempotencyKey: String): NativePetDiaryReadResponse

    suspend fun deleteForMe(
        session: NativeAuthSessionSnapshot,
        diaryId: String,
        idempotencyKey: String,
    ): NativePetDiaryDeleteForMeResponse

    suspend fun recordFeedback(
        session: NativeAuthSessionSnapshot,
        diaryId: String,
        feedbackType: String,
        targetModules: List<String>,
        idempotencyKey: String,
    ): NativePetDiaryFeedback
}
