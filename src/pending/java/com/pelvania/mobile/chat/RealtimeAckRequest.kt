package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class RealtimeAckRequest(
    private val apiClient: NativeAuthApiClient,
) {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        clientId: String,
        lastAcknowledgedEventId: String?,
        acknowledgedEventIds: List<String>,
    ): ChatRealtimeAck {
        // The last acknowledged id may be null. It and the explicit id list both go to the body
        // builder as given, with no authority headers.
        return apiClient.postAuthorizedJson(
            snapshot = snapshot,
            path = "/realtime/events/ack",
            body = ChatRepository.buildRealtimeAckBody(
                clientId = clientId,
                lastAcknowledgedEventId = lastAcknowledgedEventId,
                acknowledgedEventIds = acknowledgedEventIds,
            ),
        ).let(ChatRepository::parseRealtimeAck)
    }
}
