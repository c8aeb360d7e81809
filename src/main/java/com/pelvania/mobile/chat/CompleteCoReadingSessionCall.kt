/*
 * Completes a co-reading session through the API client. It maps its seven function-type arguments
 * onto the client's named parameters and attaches optional relationship headers read from the
 * mirror store.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCompleteResponse
import com.pelvania.mobile.mirror.AppMirrorStore

class CompleteCoReadingSessionCall(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) : suspend (NativeAuthSessionSnapshot, String, String?, String?, Int?, Int, String) -> NativeCoReadingCanonicalCompleteResponse {
    /**
     * A null source falls back to the decision "publish", and every other argument is forwarded
     * unchanged. For example, discussionInsightsTotalCount 3 is sent as expectedRevision 3, and
     * crossedScopeRaw is sent as the idempotency key.
     */
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        sessionId: String,
        summary: String?,
        source: String?,
        readTurnsCount: Int?,
        discussionInsightsTotalCount: Int,
        crossedScopeRaw: String,
    ): NativeCoReadingCanonicalCompleteResponse = apiClient.completeCoReadingSession(
        session = snapshot,
        sessionId = sessionId,
        mixedDurationMs = readTurnsCount,
        headers = CoReadingRepository.contextOptionalRelationshipHeaders(appMirrorStore),
        mixedMediaKey = summary,
        decision = source ?: "publish",
        expectedRevision = discussionInsightsTotalCount,
        idempotencyKey = crossedScopeRaw
    )
}
