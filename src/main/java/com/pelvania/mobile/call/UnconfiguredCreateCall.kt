/*
 * Create-call operation that takes a snapshot, caller, callee and mode strings; every invocation
 * throws UnsupportedOperationException without reading any argument.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class UnconfiguredCreateCall : suspend (NativeAuthSessionSnapshot, String, String, String) -> Unit {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, callerId: String, calleeId: String, mode: String) {
        throw UnsupportedOperationException("createCall is not configured")
    }
}
