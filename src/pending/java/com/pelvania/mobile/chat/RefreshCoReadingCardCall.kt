package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCardMutationResponse
import com.pelvania.mobile.mirror.AppMirrorStore

/**
 * Refreshing never requires relationship headers; they are attached only when available.
 */
class RefreshCoReadingCardCall(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) {
    /**
     * cardIds is forwarded as given, so an empty or duplicate list reaches the client unchanged.
     */
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        sessionId: String,
        cardIds: List<String>,
    ): NativeCoReadingCanonicalCardMutationResponse = apiClient.refreshCoReadingCard(
        snapshot = snapshot,
        sessionId = sessionId,
        cardIds = cardIds,
        relationshipContext = CoReadingRepository.contextOptionalRelationshipHeaders(appMirrorStore)
    )
}
