/*
 * Binds every input of a canonical take mutation except the idempotency key, and exposes the
 * result as a one-argument suspend function. The session, segment, media key, duration and offsets
 * are fixed at construction. The revision and lease token are read from a shared mutable reference
 * on every invocation, so a repeated call uses whatever session that reference holds at that time.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSegment
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSession
import com.pelvania.mobile.auth.NativeCoReadingCanonicalTakeMutationResponse

import kotlin.jvm.internal.Ref

internal class TakeRequest(
    private val canonicalTake: suspend (
        session: NativeAuthSessionSnapshot,
        sessionId: String,
        segmentId: String,
        mediaKey: String,
        durationSeconds: Int,
        segmentStartMs: Int,
        expectedRevision: Int,
        leaseToken: String?,
        idempotencyKey: String,
    ) -> NativeCoReadingCanonicalTakeMutationResponse,
    private val session: NativeAuthSessionSnapshot,
    private val normalizedSessionId: String,
    private val segment: NativeCoReadingCanonicalSegment,
    private val normalizedMediaKey: String,
    private val durationForTake: Int,
    private val timelineOffsets: Map<String, Int>,
    private val repository: CoReadingRepository,
    private val latestCanonicalSession: Ref.ObjectRef<NativeCoReadingCanonicalSession>,
) : suspend (String) -> NativeCoReadingCanonicalTakeMutationResponse {
    /**
     * The parameter named takeId is sent as the idempotency key argument. A segment absent from
     * timelineOffsets starts at 0 ms, and a null latest session leaves the lease token null.
     */
    override suspend fun invoke(takeId: String): NativeCoReadingCanonicalTakeMutationResponse {
        // Revision and lease token come from the most recently seen canonical session.
        return canonicalTake(
            session,
            normalizedSessionId,
            segment.id,
            normalizedMediaKey,
            durationForTake,
            timelineOffsets[segment.id] ?: 0,
            repository.expectedCanonicalSessionRevision(latestCanonicalSession.element),
            latestCanonicalSession.element?.captureLease?.leaseToken,
            takeId,
        )
    }
}
