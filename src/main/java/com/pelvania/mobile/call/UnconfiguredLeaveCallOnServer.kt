/*
 * Server-side leave-call operation that always throws UnsupportedOperationException, ignoring the
 * session snapshot and call id, so leaving fails loudly.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class UnconfiguredLeaveCallOnServer : suspend (NativeAuthSessionSnapshot, String) -> Unit {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, callId: String) {
        throw UnsupportedOperationException("leaveCallOnServer is not configured")
    }
}
