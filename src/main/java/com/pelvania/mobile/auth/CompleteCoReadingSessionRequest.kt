/*
 * Completes a co-reading session. The revision, decision and idempotency key are checked first,
 * and the body is built from them. It is then posted with capability and idempotency headers to
 * the session's complete path, and the reply is parsed as a canonical complete response.
 */
package com.pelvania.mobile.auth

internal suspend fun NativeAuthApiClient.completeCoReadingSessionRequest(
    sessionId: String,
    decision: String,
    expectedRevision: Int,
    workMediaUploadIntentId: String?,
    mixedDurationMs: Int?,
    idempotencyKey: String,
    session: NativeAuthSessionSnapshot,
    mobileCapabilityHeaders: Map<String, String>,
): NativeCoReadingCanonicalCompleteResponse {
    // Zero is allowed, and a negative value throws IllegalArgumentException before any request.
    require(expectedRevision >= 0) { "expectedRevision must be non-negative" }
    val normalizedSessionId = sessionId.trim()
    val normalizedDecision = decision.trim().lowercase()
    // Matching happens after trimming and lowercasing, so " Publish " passes as "publish" and any
    // other value throws.
    require(normalizedDecision == "publish" || normalizedDecision == "discard") { "decision must be publish or discard" }
    val normalizedIdempotencyKey = idempotencyKey.requireCoReadingIdempotencyKey()
    val body =
        buildCoReadingCompleteRequestBody(
            decision = normalizedDecision,
            workMediaUploadIntentId = workMediaUploadIntentId,
            durationMs = mixedDurationMs,
            expectedRevision = expectedRevision,
            idempotencyKey = normalizedIdempotencyKey,
        )
    // With Map plus, idempotency header entries override capability headers that share a key.
    val response =
        request(
            path = "/co-reading/sessions/${encodePathSegment(normalizedSessionId)}/complete",
            method = "POST",
            body = body,
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = mobileCapabilityHeaders + idempotencyHeaders(normalizedIdempotencyKey),
        )
    return parser.parseCoReadingCanonicalCompleteResponse(response)
}
