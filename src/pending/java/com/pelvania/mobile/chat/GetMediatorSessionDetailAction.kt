package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class GetMediatorSessionDetailAction : suspend (NativeAuthSessionSnapshot, String) -> MediatorSessionDetailPayload? {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, key: String): MediatorSessionDetailPayload? {
        // Never produces a detail payload, not even null; unsupported returns Nothing.
        unsupported("getMediatorSessionDetail")
    }
}
