/*
 * Loads a relationship invitation's details with a GET to the relationship BFF base URL and TLS
 * authority host, sending only the session's access token.
 */
package com.pelvania.mobile.auth

internal suspend fun NativeAuthApiClient.getRelationshipInvitationBody(
    invitationId: String,
    session: NativeAuthSessionSnapshot,
): NativeRelationshipInvitationDetail {
    // The id is trimmed and path-encoded but not validated here.
    val invitationIdValue = invitationId.trim()
    return parser.parseRelationshipInvitationDetailResponse(
        request(
            path = relationshipBffPath("/relationships/invitations/${encodePathSegment(invitationIdValue)}"),
            method = "GET",
            accessToken = session.accessToken,
            baseUrl = requireRelationshipBffBaseUrl(),
            tlsAuthorityHost = relationshipBffAuthorityHostProvider(),
        ),
    )
}
