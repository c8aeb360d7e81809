/*
 * Asks the API client to refresh a co-reading card, always attaching optional relationship headers
 * from the mirror store.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCardMutationResponse
import com.pelvania.mobile.mirror.AppMirrorStore

class RefreshCoReadingCardCall(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) : suspend (NativeAuthSessionSnapshot, String, List<String>) -> NativeCoReadingCanonicalCardMutationResponse {
    /**
     * sessionId is sent as the cardId, and cardIds is sent as the list of content ids to exclude;
     * an empty list is passed through as is.
     */
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        sessionId: String,
        cardIds: List<String>,
    ): NativeCoReadingCanonicalCardMutationResponse = apiClient.refreshCoReadingCard(
        session = snapshot,
        cardId = sessionId,
        excludeContentIds = cardIds,
        headers = CoReadingRepository.contextOptionalRelationshipHeaders(appMirrorStore)
    )
}
