/*
 * Revokes a relationship invitation and parses the reply as an invitation action response.
 */
package com.pelvania.mobile.auth

// Revokes an invitation through the relationship BFF, pinned to its authority host.
internal fun NativeAuthApiClient.revokeRelationshipInvitation(
    invitationId: String,
    session: NativeAuthSessionSnapshot,
    idempotencyKey: String? = null
): NativeRelationshipInvitationActionResponse {
    // The ID is trimmed before encoding so that whitespace around it never reaches the path.
    val requestedInvitationId = invitationId.trim()
    return parser.parseRelationshipInvitationActionResponse(
        request(
            path = relationshipBffPath("/relationships/invitations/${encodePathSegment(requestedInvitationId)}:revoke"),
            method = "POST",
            body = jsonObject(),
            accessToken = session.accessToken,
            baseUrl = requireRelationshipBffBaseUrl(),
            headers = idempotencyHeaders(idempotencyKey),
            tlsAuthorityHost = relationshipBffAuthorityHostProvider.invoke()
        )
    )
}
