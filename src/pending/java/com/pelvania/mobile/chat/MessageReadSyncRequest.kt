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
        threadId: String,
        lastReadMessageId: String,
        readAt: String,
    ): ChatMessageReadSyncResult {
        // The thread id is encoded as one path segment so reserved characters cannot change the
        // route. Authority headers reflect the mirror at send time, and the parser gets the raw
        // thread id.
        return apiClient.postAuthorizedJson(
            snapshot = snapshot,
            path = "/messages/${ChatRepository.encodePathSegment(threadId)}/read",
            body = ChatRepository.buildMessageReadSyncBody(
                lastReadMessageId = lastReadMessageId,
                readAt = readAt,
            ),
            extraHeaders = readAppMirror().relationshipAuthorityHeaders(),
        ).let { json ->
            ChatRepository.parseMessageReadSyncResult(
                json = json,
                threadId = threadId,
            )
        }
    }
}
