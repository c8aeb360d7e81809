/*
 * Suspends while the repository refreshes the given auth session snapshot, then returns the
 * non-null snapshot the repository produces.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.AuthSessionRepository
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

suspend fun refreshAuthSession(
    repository: AuthSessionRepository,
    snapshot: NativeAuthSessionSnapshot,
): NativeAuthSessionSnapshot {
    return repository.refreshSession(snapshot)
}
