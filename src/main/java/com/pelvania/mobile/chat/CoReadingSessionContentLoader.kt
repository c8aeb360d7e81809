/*
 * Fetches the canonical content of one co-reading session through the authorized API client, using
 * the caller's session snapshot and session id.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionContentResponse
import com.pelvania.mobile.mirror.AppMirrorStore

internal class CoReadingSessionContentLoader(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) : suspend (NativeAuthSessionSnapshot, String) -> NativeCoReadingCanonicalSessionContentResponse {
    override suspend fun invoke(
        session: NativeAuthSessionSnapshot,
        sessionId: String,
    ): NativeCoReadingCanonicalSessionContentResponse =
        apiClient.getCoReadingSessionContent(
            session = session,
            sessionId = sessionId,
            headers = CoReadingRepository.contextOptionalRelationshipHeaders(appMirrorStore),
        )
}
