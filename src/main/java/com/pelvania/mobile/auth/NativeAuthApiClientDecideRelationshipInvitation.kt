/*
 * Sends an accept or reject decision for a relationship invitation to the relationship BFF base
 * URL and TLS authority host, not the session's base URL. It then copies the parsed confirm
 * response into a decision response. The invitation id is only trimmed here, not checked for
 * emptiness.
 */
package com.pelvania.mobile.auth

internal suspend fun NativeAuthApiClient.decideRelationshipInvitationBody(
    invitationId: String,
    decision: String,
    session: NativeAuthSessionSnapshot,
    idempotencyKey: String,
): NativeRelationshipInvitationDecisionResponse {
    val invitationIdValue = invitationId.trim()
    val decisionValue = decision.trim().lowercase()
    // Because the decision is trimmed and lowercased, "REJECT " is accepted, and anything else
    // throws before a request is made.
    require(decisionValue == "accept" || decisionValue == "reject") { "Unsupported invitation decision" }
    val response = parser.parseRelationshipInvitationConfirmResponse(
        request(
            path = relationshipBffPath(
                "/relationships/invitations/${encodePathSegment(invitationIdValue)}:confirm",
            ),
            method = "POST",
            body = jsonObject("decision" to jsonString(decisionValue)),
            accessToken = session.accessToken,
            baseUrl = requireRelationshipBffBaseUrl(),
            headers = idempotencyHeaders(idempotencyKey),
            tlsAuthorityHost = relationshipBffAuthorityHostProvider(),
        ),
    )
    // Five fields of the parsed confirm payload are copied into the decision response type.
    return NativeRelationshipInvitationDecisionResponse(
        schemaVersion = response.schemaVersion,
        invitation = response.invitation,
        setup = response.setup,
        notificationDeliveries = response.notificationDeliveries,
        idempotency = response.idempotency,
    )
}
