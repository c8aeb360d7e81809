/*
 * Adapts NativeAuthApiClient.refreshCoReadingCard into a five-argument suspend function value,
 * adding headers from CoReadingRepository.contextOptionalRelationshipHeaders on each call.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCardMutationResponse
import com.pelvania.mobile.mirror.AppMirrorStore

private class CoReadingRefreshCardRequest(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) : suspend (NativeAuthSessionSnapshot, String, List<String>, Int, String) -> NativeCoReadingCanonicalCardMutationResponse {
    /**
     * Arguments are renamed on the way to the client: beatRefs is sent as excludeContentIds and
     * ifMatch as idempotencyKey, so whatever callers pass in the ifMatch position becomes the
     * idempotency key. The client's response is returned as is.
     */
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        cardId: String,
        beatRefs: List<String>,
        expectedRevision: Int,
        ifMatch: String,
    ): NativeCoReadingCanonicalCardMutationResponse = apiClient.refreshCoReadingCard(
        session = snapshot,
        cardId = cardId,
        excludeContentIds = beatRefs,
        headers = CoReadingRepository.contextOptionalRelationshipHeaders(appMirrorStore),
        expectedRevision = expectedRevision,
        idempotencyKey = ifMatch,
    )
}
