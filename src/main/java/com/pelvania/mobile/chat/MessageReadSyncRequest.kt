package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorSnapshot

internal class MessageReadSyncRequest(
    private val apiClient: NativeAuthApiClient,
    private val readAppMirror: () -> AppMirrorSnapshot,
) {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        messageId: String,
        surface: String,
        readAt: String,
    ): ChatMessageReadSyncResult {
        // The message id is encoded as one path segment so reserved characters cannot change the
        // route. Authority headers reflect the mirror at send time, and the parser gets the raw
        // message id.
        return apiClient.postAuthorizedJson(
            session = snapshot,
            path = "/messages/${ChatRepository.encodePathSegment(messageId)}/read",
            body = ChatRepository.buildMessageReadSyncBody(
                surface = surface,
                readAt = readAt,
            ),
            headers = readAppMirror().relationshipAuthorityHeaders(),
        ).let { json ->
            ChatRepository.parseMessageReadSyncResult(json, messageId)
        }
    }
}
