/*
 * Unpairs a relationship space through the relationship BFF, requiring a non-blank space ID and
 * idempotency key, and checks that the parsed reply echoes the same key before returning it.
 */
package com.pelvania.mobile.auth

internal fun NativeAuthApiClient.unpairRelationship(
    spaceId: String,
    session: NativeAuthSessionSnapshot,
    idempotencyKey: String?,
    requestHeaders: Map<String, String>
): NativeRelationshipUnpairResponse {
    val requestedSpaceId = spaceId.trim()
    // A blank or whitespace-only ID fails here, before any request is sent.
    require(requestedSpaceId.isNotEmpty()) { "Relationship unpair spaceId is required" }
    // Null and blank keys both collapse to an empty string, so either one is rejected by the next
    // check; for example, "  " trims to "".
    val requestedIdempotencyKey = idempotencyKey?.trim().orEmpty()
    require(requestedIdempotencyKey.isNotEmpty()) { "Relationship unpair Idempotency-Key is required" }
    val response = parser.parseRelationshipUnpairResponse(
        request(
            path = relationshipBffPath("/relationships/spaces/${encodePathSegment(requestedSpaceId)}:unpair"),
            method = "POST",
            body = buildRelationshipUnpairRequestBody(),
            accessToken = session.accessToken,
            baseUrl = requireRelationshipBffBaseUrl(),
            headers = requestHeaders + idempotencyHeaders(requestedIdempotencyKey),
            tlsAuthorityHost = relationshipBffAuthorityHostProvider.invoke()
        )
    )
    // Runs after the server has handled the request. A reply carrying a different key throws
    // IllegalArgumentException instead of returning the response.
    require(response.idempotency.key == requestedIdempotencyKey) {
        "Relationship unpair response Idempotency-Key does not match the request"
    }
    return response
}
