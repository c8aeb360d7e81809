/*
 * Cancels one call session by posting an empty JSON object to its cancel path on the session's
 * base URL, then parsing the reply as a call session.
 */
package com.pelvania.mobile.auth

internal suspend fun NativeAuthApiClient.cancelCallSessionRequest(
    callSessionId: String,
    session: NativeAuthSessionSnapshot,
    mobileCapabilityHeaders: Map<String, String>,
): NativeCallSession {
    val normalizedCallSessionId = callSessionId.trim()
    // No fields are sent because the action is carried wholly by the path.
    val body =
        jsonObject(
        )
    val response =
        request(
            path = "/sessions/calls/${encodePathSegment(normalizedCallSessionId)}/cancel",
            method = "POST",
            body = body,
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = mobileCapabilityHeaders,
        )
    return parser.parseCallSession(response)
}
