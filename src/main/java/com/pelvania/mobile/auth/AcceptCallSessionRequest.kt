/*
 * Accepts one call session by posting an empty JSON object to its accept path on the session's
 * base URL, with its access token and capability headers, then parsing the reply as a call
 * session.
 */
package com.pelvania.mobile.auth

internal suspend fun NativeAuthApiClient.acceptCallSessionRequest(
    callSessionId: String,
    session: NativeAuthSessionSnapshot,
    mobileCapabilityHeaders: Map<String, String>,
): NativeCallSession {
    // The id is trimmed before path encoding, and a blank id is not rejected here.
    val normalizedCallSessionId = callSessionId.trim()
    val body =
        jsonObject(
        )
    val response =
        request(
            path = "/sessions/calls/${encodePathSegment(normalizedCallSessionId)}/accept",
            method = "POST",
            body = body,
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = mobileCapabilityHeaders,
        )
    return parser.parseCallSession(response)
}
