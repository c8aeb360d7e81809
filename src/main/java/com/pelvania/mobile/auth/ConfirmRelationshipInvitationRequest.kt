/*
 * Posts a decision on a relationship invitation to the relationship BFF's confirm path. It uses
 * the BFF base URL and TLS authority host, the idempotency headers and the session's access token,
 * and parses a confirm response.
 */
package com.pelvania.mobile.auth

internal suspend fun NativeAuthApiClient.confirmRelationshipInvitationRequest(
    invitationId: String,
    decision: String,
    session: NativeAuthSessionSnapshot,
    idempotencyKey: String,
): NativeRelationshipInvitationConfirmResponse {
    val normalizedInvitationId = invitationId.trim()
    val path = relationshipBffPath("/relationships/invitations/${encodePathSegment(normalizedInvitationId)}:confirm")
    // The decision is only trimmed, not lowercased or checked, unlike the co-reading complete
    // call.
    val response =
        request(
            path = path,
            method = "POST",
            body = jsonObject("decision" to jsonString(decision.trim())),
            accessToken = session.accessToken,
            baseUrl = requireRelationshipBffBaseUrl(),
            headers = idempotencyHeaders(idempotencyKey),
            tlsAuthorityHost = relationshipBffAuthorityHostProvider.invoke(),
        )
    return parser.parseRelationshipInvitationConfirmResponse(response)
}
