package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorSnapshot

internal class RealtimeClaimRequest(
    private val apiClient: NativeAuthApiClient,
    private val readAppMirror: () -> AppMirrorSnapshot,
) {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        clientId: String,
        eventIds: List<String>,
        limit: Int,
        waitMs: Int,
    ): ChatRealtimeClaim {
        return apiClient.postAuthorizedJson(
            snapshot = snapshot,
            path = "/realtime/events/claim",
            body = ChatRepository.buildRealtimeClaimBody(
                clientId = clientId,
                eventIds = eventIds,
                limit = limit,
                waitMs = waitMs,
            ),
        ).let {
            // The mirror is read only after the response arrives, so the active space reflects
            // state at parse time, not at send time. Unlike the other requests, no authority
            // headers are sent.
            ChatRepository.parseRealtimeClaim(
                json = it,
                selfAccountId = snapshot.accountId,
                authoritySpaceId = readAppMirror().activeRelationshipSpaceIdOrNull(),
            )
        }
    }
}
