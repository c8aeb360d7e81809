/*
 * Join-call operation that always throws UnsupportedOperationException, ignoring the session
 * snapshot and call id, so any join attempt fails loudly.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class UnconfiguredJoinCall : suspend (NativeAuthSessionSnapshot, String) -> Unit {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, callId: String) {
        throw UnsupportedOperationException("joinCall is not configured")
    }
}
