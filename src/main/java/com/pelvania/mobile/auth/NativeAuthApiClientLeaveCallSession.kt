/*
 * Leaves a call session by posting an empty JSON object to the leave path for the trimmed id on
 * the session's base URL, then parses the returned call session.
 */
package com.pelvania.mobile.auth

internal suspend fun NativeAuthApiClient.leaveCallSessionBody(
    callSessionId: String,
    session: NativeAuthSessionSnapshot,
    headers: Map<String, String>,
): NativeCallSession {
    val callSessionIdValue = callSessionId.trim()
    return parser.parseCallSession(
        request(
            path = "/sessions/calls/${encodePathSegment(callSessionIdValue)}/leave",
            method = "POST",
            body = jsonObject(),
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = headers,
        ),
    )
}
