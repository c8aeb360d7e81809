package com.pelvania.mobile.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every call runs on Dispatchers.IO and reads baseUrl and accessToken from the session snapshot
 * passed in, so no session state is kept between calls.
 */
class NativeAuthApiClient internal constructor(
  private val parser: NativeAuthResponseParser,
) {

  // The preferences contract is blocked, so this call always fails.
  suspend fun getPreferences(
    session: NativeAuthSessionSnapshot,
  ): NativeAccountPreferences = withContext(Dispatchers.IO) {
    throw productPreferencesContractBlocked()
  }

  suspend fun getCurrentSpace(
    session: NativeAuthSessionSnapshot,
  ): NativeAuthSpace = withContext(Dispatchers.IO) {
    parser.parseCurrentSpace(
      request(
        path = "/spaces/current",
        method = "GET",
        accessToken = session.accessToken,
        baseUrl = session.baseUrl,
      ),
    )
  }

  suspend fun listSpaceMembers(
    session: NativeAuthSessionSnapshot,
    spaceId: String,
  ): List<NativeAuthSpaceMember> = withContext(Dispatchers.IO) {
    parser.parseSpaceMembers(
      request(
        path = "/spaces/${spaceId.encodePathSegment()}/members",
        method = "GET",
        accessToken = session.accessToken,
        baseUrl = session.baseUrl,
      ),
    )
  }

  suspend fun getAgentToolConfirmation(
    session: NativeAuthSessionSnapshot,
    confirmationRef: String,
    headers: Map<String, String> = emptyMap(),
  ): NativeAgentToolConfirmationProjection = withContext(Dispatchers.IO) {
    // Confirmation reads go through the ByRef request helper with this client; extra headers
    // default to none.
    NativeAuthAgentToolConfirmationDetails.AgentToolConfirmationRead.ByRef(confirmationRef)
      .request(this@NativeAuthApiClient, session, headers)
  }

  suspend fun decideAgentToolConfirmation(
    session: NativeAuthSessionSnapshot,
    confirmationRef: String,
    decision: String,
    idempotencyKey: String,
    headers: Map<String, String> = emptyMap(),
  ): NativeAgentToolConfirmationDecisionResponse = withContext(Dispatchers.IO) {
    // Decision and idempotency key are trimmed before the request, so surrounding whitespace never
    // reaches the server; confirmationRef is passed as given.
    NativeAuthAgentToolConfirmationDetails.AgentToolConfirmationDecision.ByRef(
      confirmationRef,
      decision.trim(),
      idempotencyKey.trim(),
    ).request(
      client = this@NativeAuthApiClient,
      session = session,
      headers = headers,
    )
  }

  suspend fun getPetDiaryCalendar(
    session: NativeAuthSessionSnapshot,
    month: String,
  ): NativePetDiaryCalendar = withContext(Dispatchers.IO) {
    // The month is validated first, and only the returned value is query-encoded into the URL.
    val requestedMonth = requirePetDiaryMonth(month)
    parser.parsePetDiaryCalendar(
      request(
        path = "/pet-diaries/calendar?month=${requestedMonth.encodeQueryParam()}",
        method = "GET",
        accessToken = session.accessToken,
        baseUrl = session.baseUrl,
      ),
    )
  }

  suspend fun listPetDiariesForDay(
    session: NativeAuthSessionSnapshot,
    diaryProductDate: String,
  ): NativePetDiaryDay = withContext(Dispatchers.IO) {
    val productDate = requirePetDiaryDate(diaryProductDate)
    parser.parsePetDiaryDay(
      request(
        path = "/pet-diaries/day/${productDate.encodePathSegment()}",
        method = "GET",
        accessToken = session.accessToken,
        baseUrl = session.baseUrl,
      ),
    )
  }

  suspend fun getPetDiary(
    session: NativeAuthSessionSnapshot,
    diaryId: String,
  ): NativePetDiaryDetail = withContext(Dispatchers.IO) {
    val requestedDiaryId = requirePetDiaryIdentifier(diaryId, "diaryId")
    parser.parsePetDiaryDetail(
      request(
        path = "/pet-diaries/${requestedDiaryId.encodePathSegment()}",
        method = "GET",
        accessToken = session.accessToken,
        baseUrl = session.baseUrl,
      ),
    )
  }

  suspend fun markPetDiaryRead(
    session: NativeAuthSessionSnapshot,
    diaryId: String,
    idempotencyKey: String,
  ): NativePetDiaryReadResponse = withContext(Dispatchers.IO) {
    val requestedDiaryId = requirePetDiaryIdentifier(diaryId, "diaryId")
    // Both values are validated before the request is built, so a bad diaryId or key throws
    // without any network call.
    val requestedIdempotencyKey = requireIdempotencyKey(idempotencyKey)
    parser.parsePetDiaryReadResponse(
      request(
        path = "/pet-diaries/${requestedDiaryId.encodePathSegment()}/read",
        method = "POST",
        accessToken = session.accessToken,
        baseUrl = session.baseUrl,
        idempotencyHeaders = idempotencyHeaders(requestedIdempotencyKey),
      ),
    )
  }

  suspend fun deletePetDiaryForMe(
    session: NativeAuthSessionSnapshot,
    diaryId: String,
    idempotencyKey: String,
  ): NativePetDiaryDeleteForMeResponse = withContext(Dispatchers.IO) {
    val requestedDiaryId = requirePetDiaryIdentifier(diaryId, "diaryId")
    // The validated key, not the raw argument, goes into the idempotency headers, so the same
    // checks apply here as for the read call.
    val requestedIdempotencyKey = requireIdempotencyKey(idempotencyKey)
    parser.parsePetDiaryDeleteForMeResponse(
      request(
        path = "/pet-diaries/${requestedDiaryId.encodePathSegment()}/delete-for-me",
        method = "DELETE",
        accessToken = session.accessToken,
        baseUrl = session.baseUrl,
        idempotencyHeaders = idempotencyHeaders(requestedIdempotencyKey),
      ),
    )
  }

}
