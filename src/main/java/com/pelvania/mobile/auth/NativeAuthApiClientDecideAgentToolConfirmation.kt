/*
 * Validates a decision on an agent tool confirmation, posts it to the session's base URL with
 * idempotency headers, and parses the reply. All three inputs are trimmed first, so values made
 * only of whitespace fail the required checks.
 */
package com.pelvania.mobile.auth

internal suspend fun NativeAuthApiClient.decideAgentToolConfirmationBody(
    confirmationRef: String,
    decision: String,
    idempotencyKey: String,
    session: NativeAuthSessionSnapshot,
    headers: Map<String, String>,
): NativeAgentToolConfirmationDecisionResponse {
    val confirmationRefValue = confirmationRef.trim()
    // Lowercasing lets " Accept " pass as "accept"; any other word throws IllegalArgumentException
    // before any request is sent.
    val decisionValue = decision.trim().lowercase()
    val idempotencyKeyValue = idempotencyKey.trim()
    require(confirmationRefValue.isNotEmpty()) { "confirmationRef is required" }
    require(decisionValue == "accept" || decisionValue == "reject") {
        "decision must be accept or reject"
    }
    require(idempotencyKeyValue.isNotEmpty()) { "idempotencyKey is required" }

    return parser.parseAgentToolConfirmationDecisionResponse(
        request(
            path = "/agent/tool-confirmations/${encodePathSegment(confirmationRefValue)}/decisions",
            method = "POST",
            body = jsonObject("decision" to jsonString(decisionValue)),
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = headers + idempotencyHeaders(idempotencyKeyValue),
        ),
    )
}
