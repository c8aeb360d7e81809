/*
 * Posts an empty JSON object to reject one call session and parses the reply as a call session.
 */
package com.pelvania.mobile.auth

internal fun NativeAuthApiClient.rejectCallSession(
    callSessionId: String,
    session: NativeAuthSessionSnapshot,
    requestHeaders: Map<String, String>
): NativeCallSession {
    // Trimmed before encoding, so " abc " and "abc" hit the same path.
    val requestedCallSessionId = callSessionId.trim()
    return parser.parseCallSession(
        request(
            path = "/sessions/calls/${encodePathSegment(requestedCallSessionId)}/reject",
            method = "POST",
            body = jsonObject(),
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = requestHeaders
        )
    )
}
