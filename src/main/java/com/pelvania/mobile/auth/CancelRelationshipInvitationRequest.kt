/*
 * Cancels a relationship invitation through the relationship BFF rather than the session's base
 * URL. The path comes from relationshipBffPath, and the base URL and TLS authority host come from
 * the BFF providers. Only the idempotency headers go with the access token.
 */
package com.pelvania.mobile.auth

internal suspend fun NativeAuthApiClient.cancelRelationshipInvitationRequest(
    invitationId: String,
    session: NativeAuthSessionSnapshot,
    idempotencyKey: String,
): NativeRelationshipInvitationActionResponse {
    val normalizedInvitationId = invitationId.trim()
    // The ":cancel" suffix is added after encoding, so its colon stays literal in the path.
    val path = relationshipBffPath("/relationships/invitations/${encodePathSegment(normalizedInvitationId)}:cancel")
    val response =
        request(
            path = path,
            method = "POST",
            body = jsonObject(),
            accessToken = session.accessToken,
            baseUrl = requireRelationshipBffBaseUrl(),
            headers = idempotencyHeaders(idempotencyKey),
            tlsAuthorityHost = relationshipBffAuthorityHostProvider.invoke(),
        )
    return parser.parseRelationshipInvitationActionResponse(response)
}
