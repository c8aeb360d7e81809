/*
 * Syncs a session control action for a co-reading session through the API client. It maps the
 * replay-event arguments onto the client's control fields and attaches optional relationship
 * headers.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionMutationResponse
import com.pelvania.mobile.mirror.AppMirrorStore

class SyncCoReadingSessionControlCall(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) : suspend (NativeAuthSessionSnapshot, String, String, String?, Int?, Double?, Int, String) -> NativeCoReadingCanonicalSessionMutationResponse {
    /**
     * mode becomes the action and replayEventSequence the expected revision, while replayEventType
     * becomes the cursor segment id. Position and progress become the offset and speed, and
     * replayEventSummary becomes the idempotency key; the three nullable values pass through as
     * null.
     */
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        sessionId: String,
        mode: String,
        replayEventType: String?,
        replayEventPositionMs: Int?,
        replayEventProgressPercent: Double?,
        replayEventSequence: Int,
        replayEventSummary: String,
    ): NativeCoReadingCanonicalSessionMutationResponse = apiClient.syncCoReadingSessionControl(
        session = snapshot,
        sessionId = sessionId,
        action = mode,
        headers = CoReadingRepository.contextOptionalRelationshipHeaders(appMirrorStore),
        expectedRevision = replayEventSequence,
        cursorSegmentId = replayEventType,
        playbackOffsetMs = replayEventPositionMs,
        speed = replayEventProgressPercent,
        idempotencyKey = replayEventSummary
    )
}
