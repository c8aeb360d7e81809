/*
 * Validates the revision, playback offset and speed, resolves the control action and idempotency
 * key, then posts one control command for a co-reading session and parses the canonical session
 * mutation reply. All checks run before the request is sent, so invalid input fails without any
 * network call.
 */
package com.pelvania.mobile.auth

internal fun NativeAuthApiClient.syncCoReadingSessionControl(
    sessionId: String,
    action: String,
    cursorSegmentId: String? = null,
    playbackOffsetMs: Int? = null,
    speed: Double? = null,
    expectedRevision: Int,
    idempotencyKey: String,
    session: NativeAuthSessionSnapshot,
    requestHeaders: Map<String, String>
): NativeCoReadingCanonicalSessionMutationResponse {
    require(expectedRevision >= 0) { "expectedRevision must be non-negative" }
    // A null offset is allowed and means no offset is sent by this check; zero is valid.
    require(playbackOffsetMs == null || playbackOffsetMs >= 0) { "playbackOffsetMs must be non-negative" }
    if (speed != null) {
        // Speed must lie in 0.5 to 1.5 inclusive and be a whole number of tenths. For 0.7,
        // 7.000000000000001 is within 0.000001 of 7, so it is accepted despite floating-point
        // error. For 1.25, 12.5 rounds to 12.0, a gap of 0.5, so it is rejected. For 0.4, the
        // value is out of range.
        val increments = speed * 10.0
        val withinRange = speed in 0.5..1.5
        val valid = withinRange && kotlin.math.abs(increments - kotlin.math.round(increments)) < 0.000001
        require(valid) { "speed must be between 0.5 and 1.5 in 0.1 steps" }
    }
    // The resolved action and key, not the raw arguments, are passed into the body.
    val requestedAction = canonicalCoReadingControlAction(action)
    val stableIdempotencyKey = idempotencyKey.requireCoReadingIdempotencyKey()
    return parser.parseCoReadingCanonicalSessionMutationResponse(
        request(
            path = "/co-reading/sessions/${encodePathSegment(sessionId.trim())}/controls",
            method = "POST",
            body = buildCoReadingControlRequestBody(
                action = requestedAction,
                expectedRevision = expectedRevision,
                cursorSegmentId = cursorSegmentId,
                playbackOffsetMs = playbackOffsetMs,
                speed = speed,
                idempotencyKey = stableIdempotencyKey,
            ),
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = requestHeaders + idempotencyHeaders(stableIdempotencyKey),
        )
    )
}
