/*
 * Creates a co-reading card for a content id. The idempotency key is normalized first and then
 * used both in the body from buildCoReadingCardRequestBody and in the headers. The reply is parsed
 * as a card mutation response.
 */
package com.pelvania.mobile.auth

internal suspend fun NativeAuthApiClient.createCoReadingCardRequest(
    entrySource: String,
    contentId: String,
    idempotencyKey: String,
    session: NativeAuthSessionSnapshot,
    mobileCapabilityHeaders: Map<String, String>,
): NativeCoReadingCanonicalCardMutationResponse {
    // The normalized key, not the raw argument, goes into both the body and the headers.
    val normalizedIdempotencyKey = idempotencyKey.requireCoReadingIdempotencyKey()
    val body =
        buildCoReadingCardRequestBody(
            entrySource = entrySource,
            contentId = contentId,
            idempotencyKey = normalizedIdempotencyKey,
        )
    val response =
        request(
            path = "/co-reading/cards",
            method = "POST",
            body = body,
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = mobileCapabilityHeaders + idempotencyHeaders(normalizedIdempotencyKey),
        )
    return parser.parseCoReadingCanonicalCardMutationResponse(response)
}
