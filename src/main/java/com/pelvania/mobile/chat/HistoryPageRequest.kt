/*
 * Fetches one page of a chat thread's history and turns the JSON reply into a ChatHistoryPage. The
 * path comes from ChatRepository.buildHistoryPath, built from the thread id, cursor, limit and
 * order. The app mirror is read twice for each call: once for the relationship authority headers
 * on the request, and once after the reply for the counterpart account and active space used in
 * parsing.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorSnapshot

internal class HistoryPageRequest(
    private val apiClient: NativeAuthApiClient,
    private val readAppMirror: () -> AppMirrorSnapshot,
) {
    /**
     * The cursor may be null and is passed to the path builder unchanged, along with limit and
     * order.
     */
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        threadId: String,
        cursor: String?,
        limit: Int,
        order: String,
    ): ChatHistoryPage {
        // Headers use the mirror at send time, and parsing reads it again, so the latest
        // counterpart and space are used.
        return apiClient.getAuthorizedJson(
            session = snapshot,
            path = ChatRepository.buildHistoryPath(
                threadId = threadId,
                cursor = cursor,
                limit = limit,
                order = order,
            ),
            headers = readAppMirror().relationshipAuthorityHeaders(),
        ).let { json ->
            val mirror = readAppMirror()
            // Parsing checks against the requested thread id, and the current account id comes
            // from the session snapshot rather than the mirror.
            ChatRepository.parseHistoryPage(
                rawJson = json,
                expectedThreadId = threadId,
                currentAccountId = snapshot.accountId,
                counterpartyAccountId = mirror.counterpartAccountId,
                activeSpaceId = mirror.activeRelationshipSpaceIdOrNull(),
            )
        }
    }
}
