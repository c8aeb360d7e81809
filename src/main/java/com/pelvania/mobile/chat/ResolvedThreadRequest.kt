/*
 * Resolves the default chat thread of a relationship space. The space id is encoded as one path
 * segment, so reserved characters stay inside it. The request carries the mirror's authority
 * headers, and the parser gets the raw space id.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorSnapshot

internal class ResolvedThreadRequest(
    private val apiClient: NativeAuthApiClient,
    private val readAppMirror: () -> AppMirrorSnapshot,
) {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        spaceId: String,
    ): ChatResolvedThread {
        return apiClient.getAuthorizedJson(
            session = snapshot,
            path = "/spaces/${ChatRepository.encodePathSegment(spaceId)}/threads/default",
            headers = readAppMirror().relationshipAuthorityHeaders(),
        ).let { json ->
            ChatRepository.parseResolvedThread(json, spaceId)
        }
    }
}
