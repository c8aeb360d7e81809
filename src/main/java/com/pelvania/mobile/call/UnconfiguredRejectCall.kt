/*
 * Reject-call operation that always throws UnsupportedOperationException, ignoring the session
 * snapshot and call id, so any reject attempt fails loudly.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class UnconfiguredRejectCall : suspend (NativeAuthSessionSnapshot, String) -> Unit {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, callId: String) {
        throw UnsupportedOperationException("rejectCall is not configured")
    }
}
