/*
 * Binds a publish completion to its session, media key, mixed duration and expected revision, so
 * only the idempotency key is supplied when the call runs.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCompleteResponse

/**
 * The action argument is always the literal "publish". A null mixedDurationMs is forwarded
 * unchanged, and the key goes last.
 */
private fun completePublishCall(
    canonicalComplete: suspend (NativeAuthSessionSnapshot, String, String, String, Int?, Int, String) -> NativeCoReadingCanonicalCompleteResponse,
    snapshot: NativeAuthSessionSnapshot,
    normalizedSessionId: String,
    normalizedMediaKey: String,
    mixedDurationMs: Int?,
    expectedRevision: Int,
): suspend (String) -> NativeCoReadingCanonicalCompleteResponse = { nextKey ->
    canonicalComplete(
        snapshot,
        normalizedSessionId,
        "publish",
        normalizedMediaKey,
        mixedDurationMs,
        expectedRevision,
        nextKey,
    )
}
