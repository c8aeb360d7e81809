/*
 * Creates a co-reading draft card and stores the resulting snapshot, preferring the idempotent
 * canonical endpoint and falling back to the direct call.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingSnapshot

internal suspend fun CoReadingRepository.createDraftSnapshot(
    snapshot: NativeAuthSessionSnapshot,
    entrySource: CoReadingEntrySource,
    spaceId: String?,
): NativeCoReadingSnapshot {
    // Only DUAL_CHAT_FUNCTION requires a space id.
    val resolvedSpaceId = if (entrySource == CoReadingEntrySource.DUAL_CHAT_FUNCTION) {
        requireSpaceId(spaceId)
    } else {
        // Other entry sources accept an absent space id.
        resolveOptionalSpaceId(spaceId)
    }
    // The identity joins account, space and source, so a null space becomes empty; for example
    // "a1||x".
    createCardCanonicalCall?.let { call ->
        withStableCoReadingIdempotencyKey(
            operation = "create-card",
            identity = "${snapshot.accountId}|${resolvedSpaceId.orEmpty()}|${entrySource.rawValue}",
            call = createCardResponseCall(call, snapshot, resolvedSpaceId, entrySource),
        )?.let { response ->
            val nextSnapshot = response.toLegacySnapshot()
            // The snapshot is remembered before returning on both paths.
            rememberSnapshot(snapshot, nextSnapshot)
            return nextSnapshot
        }
    }
    // Reached when there is no canonical call or when it returns null.
    return createCardCall(snapshot, resolvedSpaceId, entrySource.rawValue).toLegacySnapshot().also { nextSnapshot ->
        rememberSnapshot(snapshot, nextSnapshot)
    }
}
