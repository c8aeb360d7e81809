/*
 * Yields the expected space id only while the session is still in that space, otherwise null.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun WorldFeedRepository.matchingClaimSpaceId(
    snapshot: NativeAuthSessionSnapshot,
    expectedSpaceId: String?,
): String? {
    // A null expectation returns null without looking up the current space.
    if (expectedSpaceId == null) return null
    val relationshipSpaceId = currentRelationshipSpaceId(snapshot)
    return relationshipSpaceId.takeIf { it == expectedSpaceId }
}
