package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class RealtimeAckRequest(
    private val apiClient: NativeAuthApiClient,
) {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        consumerId: String,
        claimToken: String,
        eventIds: List<String>,
    ): ChatRealtimeAck {
        // The claim token and the handled ids go to the body builder as given, with no authority
        // headers.
        return apiClient.postAuthorizedJson(
            session = snapshot,
            path = "/realtime/events/ack",
            body = ChatRepository.buildRealtimeAckBody(
                consumerId = consumerId,
                claimToken = claimToken,
                eventIds = eventIds,
            ),
        ).let(ChatRepository::parseRealtimeAck)
    }
}
