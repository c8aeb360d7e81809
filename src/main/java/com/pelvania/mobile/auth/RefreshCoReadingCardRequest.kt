/*
 * Posts a refresh for one co-reading card, sending the expected revision, content IDs to exclude
 * and an idempotency key, and parses the reply as a canonical card mutation response. The key is
 * validated once, and that same validated value goes into both the request body and the headers.
 * Caller headers are merged first, so an idempotency header replaces any caller header with the
 * same name.
 */
package com.pelvania.mobile.auth

internal fun NativeAuthApiClient.refreshCoReadingCard(
    cardId: String,
    expectedRevision: Int,
    excludeContentIds: List<String>,
    idempotencyKey: String,
    session: NativeAuthSessionSnapshot,
    requestHeaders: Map<String, String>
): NativeCoReadingCanonicalCardMutationResponse {
    // Rejects negative revisions before any network work; zero is accepted.
    require(expectedRevision >= 0) { "expectedRevision must be non-negative" }
    val stableIdempotencyKey = idempotencyKey.requireCoReadingIdempotencyKey()
    return parser.parseCoReadingCanonicalCardMutationResponse(
        request(
            path = "/co-reading/cards/${encodePathSegment(cardId.trim())}/refresh",
            method = "POST",
            body = buildCoReadingCardRefreshRequestBody(
                excludeContentIds = excludeContentIds,
                expectedRevision = expectedRevision,
                idempotencyKey = stableIdempotencyKey,
            ),
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = requestHeaders + idempotencyHeaders(stableIdempotencyKey),
        )
    )
}
