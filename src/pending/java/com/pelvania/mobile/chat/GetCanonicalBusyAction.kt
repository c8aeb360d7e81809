package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class GetCanonicalBusyAction : suspend (NativeAuthSessionSnapshot, String) -> CanonicalBusyPayload? {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, key: String): CanonicalBusyPayload? {
        // Always reaches unsupported before any payload or null could be returned.
        unsupported("getCanonicalBusy")
    }
}
