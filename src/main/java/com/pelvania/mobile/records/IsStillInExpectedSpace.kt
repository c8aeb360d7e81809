/*
 * Checks that the current relationship space still equals the expected one; two nulls also count
 * as equal.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun WorldFeedRepository.isStillInExpectedSpace(
    snapshot: NativeAuthSessionSnapshot,
    expectedSpaceId: String?,
): Boolean = currentRelationshipSpaceId(snapshot) == expectedSpaceId
