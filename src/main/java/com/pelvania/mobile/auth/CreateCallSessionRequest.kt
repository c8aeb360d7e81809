/*
 * Creates a call session in a space. A JSON body is built from trimmed fields and posted to
 * /sessions/calls on the session's base URL with capability headers, and the reply is parsed as a
 * call session.
 */
package com.pelvania.mobile.auth

internal suspend fun NativeAuthApiClient.createCallSessionRequest(
    spaceId: String,
    mediaMode: String,
    activityType: String?,
    coReadingSessionId: String?,
    session: NativeAuthSessionSnapshot,
    mobileCapabilityHeaders: Map<String, String>,
): NativeCallSession {
    // Blank optional fields are sent as null.
    val normalizedActivityType = activityType?.trim()?.takeIf { it.isNotEmpty() }
    val normalizedCoReadingSessionId = coReadingSessionId?.trim()?.takeIf { it.isNotEmpty() }
    // For example, an activityType of "  " becomes null, while spaceId and mediaMode are trimmed
    // but still sent even when blank.
    val body =
        jsonObject(
            "spaceId" to jsonString(spaceId.trim()),
            "mediaMode" to jsonString(mediaMode.trim()),
            "activityType" to normalizedActivityType?.let(::jsonString),
            "coReadingSessionId" to normalizedCoReadingSessionId?.let(::jsonString),
        )
    val response =
        request(
            path = "/sessions/calls",
            method = "POST",
            body = body,
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = mobileCapabilityHeaders,
        )
    return parser.parseCallSession(response)
}
