/*
 * Cancel-call operation that always throws UnsupportedOperationException, ignoring the session
 * snapshot and call id, so any cancel attempt fails loudly.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class UnconfiguredCancelCall : suspend (NativeAuthSessionSnapshot, String) -> Unit {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, callId: String) {
        throw UnsupportedOperationException("cancelCall is not configured")
    }
}
