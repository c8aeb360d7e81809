/*
 * The given snapshot is never read; the returned snapshot comes from
 * unsupported("refreshSession").
 */
package com.pelvania.mobile.auth

private class RefreshSessionCall {
    suspend operator fun invoke(
        @Suppress("UNUSED_PARAMETER")
        snapshot: NativeAuthSessionSnapshot,
    ): NativeAuthSessionSnapshot {
        return unsupported("refreshSession")
    }
}
