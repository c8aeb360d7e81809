/*
 * Retries profile hydration for a snapshot and lets the activity handle the resulting session
 * before returning that same snapshot.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun MainActivity.retryProfileHydrationAndApply(
    snapshot: NativeAuthSessionSnapshot
): NativeAuthSessionSnapshot {
    return authSessionViewModel.retryProfileHydration(snapshot).also { next ->
        handleAuthSessionChanged(next)
    }
}
