/*
 * Fetches one agent tool confirmation by its trimmed reference with a GET to the session's base
 * URL, passes the caller's headers unchanged, and parses the result into a projection.
 */
package com.pelvania.mobile.auth

internal suspend fun NativeAuthApiClient.getAgentToolConfirmationBody(
    confirmationRef: String,
    session: NativeAuthSessionSnapshot,
    headers: Map<String, String>,
): NativeAgentToolConfirmationProjection {
    val confirmationRefValue = confirmationRef.trim()
    // A reference that is blank after trimming throws IllegalArgumentException before any network
    // call.
    require(confirmationRefValue.isNotEmpty()) { "confirmationRef is required" }

    return parser.parseAgentToolConfirmationProjection(
        request(
            path = "/agent/tool-confirmations/${encodePathSegment(confirmationRefValue)}",
            method = "GET",
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = headers,
        ),
    )
}
