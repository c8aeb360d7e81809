/*
 * Implements PetDiaryDataSource by handing each call straight to NativeAuthApiClient. Every method
 * is a suspend one-liner that passes the session snapshot and arguments through unchanged. It adds
 * no caching, mapping, retry or error handling, so results and exceptions from the client reach
 * the caller as they are.
 */
package com.pelvania.mobile.petdiary

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativePetDiaryCalendar
import com.pelvania.mobile.auth.NativePetDiaryDay
import com.pelvania.mobile.auth.NativePetDiaryDeleteForMeResponse
import com.pelvania.mobile.auth.NativePetDiaryDetail
import com.pelvania.mobile.auth.NativePetDiaryFeedback
import com.pelvania.mobile.auth.NativePetDiaryReadResponse

/**
 * Only the api client is kept, and nothing is stored between calls.
 */
internal class NativePetDiaryDataSource(
    private val apiClient: NativeAuthApiClient,
) : PetDiaryDataSource {
    override suspend fun getCalendar(
        session: NativeAuthSessionSnapshot,
        month: String,
    ): NativePetDiaryCalendar = apiClient.getPetDiaryCalendar(session, month)

    override suspend fun getDay(
        session: NativeAuthSessionSnapshot,
        diaryProductDate: String,
    ): NativePetDiaryDay = apiClient.listPetDiariesForDay(session, diaryProductDate)

    override suspend fun getDetail(
        session: NativeAuthSessionSnapshot,
        diaryId: String,
    ): NativePetDiaryDetail = apiClient.getPetDiary(session, diaryId)

    /**
     * The idempotency key is forwarded untouched. This class neither creates nor remembers keys,
     * so the caller must supply them.
     */
    override suspend fun markRead(
        session: NativeAuthSessionSnapshot,
        diaryId: String,
        idempotencyKey: String,
    ): NativePetDiaryReadResponse = apiClient.markPetDiaryRead(session, diaryId, idempotencyKey)

    /**
     * Named arguments here and below keep the same-typed diaryId and idempotencyKey strings from
     * being swapped.
     */
    override suspend fun deleteForMe(
        session: NativeAuthSessionSnapshot,
        diaryId: String,
        idempotencyKey: String,
    ): NativePetDiaryDeleteForMeResponse = apiClient.deletePetDiaryForMe(
        session = session,
        diaryId = diaryId,
        idempotencyKey = idempotencyKey,
    )

    /**
     * No conversion from PetDiaryFeedbackTarget happens here; feedbackType and targetModules go
     * out as given.
     */
    override suspend fun recordFeedback(
        session: NativeAuthSessionSnapshot,
        diaryId: String,
        feedbackType: String,
        targetModules: List<String>,
        idempotencyKey: String,
    ): NativePetDiaryFeedback = apiClient.recordPetDiaryFeedback(
        session = session,
        diaryId = diaryId,
        feedbackType = feedbackType,
        targetModules = targetModules,
        idempotencyKey = idempotencyKey,
    )
}
