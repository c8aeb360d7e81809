/*
 * Creates a co-reading card through the API client. It picks one of CoReadingRepository's two
 * header builders based on the entry source, and passes the session id as the explicit
 * relationship space id.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCardMutationResponse
import com.pelvania.mobile.mirror.AppMirrorStore

class CreateCoReadingCardCall(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) {
    /**
     * sessionId is sent as both spaceId and explicitRelationshipSpaceId, cardTypeRaw is sent as
     * entrySource, and payload is sent as contentId, which may be null.
     */
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        sessionId: String,
        cardTypeRaw: String,
        payload: String?,
    ): NativeCoReadingCanonicalCardMutationResponse = apiClient.createCoReadingCard(
        session = snapshot,
        spaceId = sessionId,
        entrySource = cardTypeRaw,
        // Cards from the dual-chat entry require relationship headers; others send them only if available.
        headers =
            if (cardTypeRaw == CoReadingEntrySource.DUAL_CHAT_FUNCTION.rawValue) {
                // This branch runs only when cardTypeRaw exactly equals the dual-chat raw value,
                // and the string comparison is case-sensitive.
                CoReadingRepository.contextRelationshipHeaders(
                    context = appMirrorStore,
                    explicitRelationshipSpaceId = sessionId
                )
            } else {
                CoReadingRepository.contextOptionalRelationshipHeaders(
                    context = appMirrorStore,
                    explicitRelationshipSpaceId = sessionId
                )
            },
        contentId = payload
    )
}
