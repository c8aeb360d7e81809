/*
 * Treats two auth session snapshots as the same call boundary only when the receiver has a
 * complete scope equal to the other's. If the receiver's scope is null, the result is false even
 * when the other's is null too.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.completeNativeSessionScopeOrNull

internal fun NativeAuthSessionSnapshot.matchesCallAuthSessionBoundary(
    other: NativeAuthSessionSnapshot,
): Boolean {
    val currentScope = completeNativeSessionScopeOrNull() ?: return false

    return currentScope == other.completeNativeSessionScopeOrNull()
}
