/*
 * Claims a batch of realtime events for a consumer over the given topics, with a lease lifetime in
 * seconds. It then parses the claim using the session's account id and the mirror's active space.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorSnapshot

/**
 * The mirror is read only during parsing, not when the request is built.
 */
internal class RealtimeClaimRequest(
    private val apiClient: NativeAuthApiClient,
    private val readAppMirror: () -> AppMirrorSnapshot,
) {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        consumerId: String,
        topics: List<String>,
        limit: Int,
        leaseTtlSec: Int,
    ): ChatRealtimeClaim {
        // Unlike the thread and history requests, this post passes no headers argument.
        return apiClient.postAuthorizedJson(
            session = snapshot,
            path = "/realtime/events/claim",
            body = ChatRepository.buildRealtimeClaimBody(
                consumerId = consumerId,
                topics = topics,
                limit = limit,
                leaseTtlSec = leaseTtlSec,
            ),
        ).let {
            // The active space is read after the reply arrives and may be null.
            ChatRepository.parseRealtimeClaim(
                rawJson = it,
                currentAccountId = snapshot.accountId,
                activeSpaceId = readAppMirror().activeRelationshipSpaceIdOrNull(),
            )
        }
    }
}
