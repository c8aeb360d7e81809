package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorSnapshot

internal class HistoryPageRequest(
    private val apiClient: NativeAuthApiClient,
    private val readAppMirror: () -> AppMirrorSnapshot,
) {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        spaceId: String,
        threadId: String,
        limit: Int,
        before: String?,
    ): ChatHistoryPage {
        // Headers use the mirror at send time, and parsing reads it twice more. A change in
        // between can mix snapshots across counterpart and space. The requested space id is the
        // fallback.
        return apiClient.getAuthorizedJson(
            snapshot = snapshot,
            path = ChatRepository.buildHistoryPath(
                spaceId = spaceId,
                threadId = threadId,
                limit = limit,
                before = before,
            ),
            extraHeaders = readAppMirror().relationshipAuthorityHeaders(),
        ).let { json ->
            // The mirror is read again after the request so the latest counterpart and space are used.
            ChatRepository.parseHistoryPage(
                json = json,
                fallbackSpaceId = spaceId,
                selfAccountId = snapshot.accountId,
                peerAccountId = readAppMirror().counterpartAccountId,
                authoritySpaceId = readAppMirror().activeRelationshipSpaceIdOrNull(),
            )
        }
    }
}
