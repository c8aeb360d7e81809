package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSegment
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSession
import com.pelvania.mobile.auth.NativeCoReadingCanonicalTakeMutationResponse

// The latest session is read when the call runs, not when it is built.
internal fun CoReadingRepository.takeResponseCall(
    canonicalTake: suspend (NativeAuthSessionSnapshot, String, String, String, Int, Int, Int, String?, String) -> NativeCoReadingCanonicalTakeMutationResponse,
    snapshot: NativeAuthSessionSnapshot,
    normalizedSessionId: String,
    segment: NativeCoReadingCanonicalSegment,
    mediaKey: String,
    durationForTake: Int,
    timelineOffsets: Map<String, Int>,
    latestCanonicalSession: () -> NativeCoReadingCanonicalSession?,
): suspend (String) -> NativeCoReadingCanonicalTakeMutationResponse = { nextKey ->
    canonicalTake(
        snapshot,
        normalizedSessionId,
        segment.id,
        mediaKey,
        durationForTake,
        timelineOffsets[segment.id] ?: 0,
        expectedCanonicalSessionRevision(latestCanonicalSession()),
        latestCanonicalSession()?.captureLease?.leaseToken,
        nextKey,
    )
}
